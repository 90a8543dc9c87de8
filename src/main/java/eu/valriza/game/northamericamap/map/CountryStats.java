/*
 * Carries one country's province with its total, gain and loss counters, and can be passed in a
 * Parcel. writeToParcel writes the province and then the three ints, and the private Parcel
 * constructor reads them back in the same order. Only the counters have setters, so the province
 * stays the one given at construction.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Game state of one country: its strength total and the regions gained and lost this turn.
 */
public class CountryStats implements Parcelable {
    private Province detail;
    private int total;
    private int gain;
    private int loss;

    public CountryStats(Province detail, int total, int gain, int loss) {
        this.detail = detail;
        this.total = total;
        this.gain = gain;
        this.loss = loss;
    }

    private CountryStats(Parcel in) {
        // Province's class loader lets the Parcel find Province's CREATOR; this read must stay
        // first to match writeToParcel.
        detail = in.readParcelable(Province.class.getClassLoader());
        total = in.readInt();
        gain = in.readInt();
        loss = in.readInt();
    }

    public Province getDetail() { return detail; }
    public int getTotal() { return total; }
    public int getGain() { return gain; }
    public int getLoss() { return loss; }
    public void setTotal(int total) { this.total = total; }
    public void setGain(int gain) { this.gain = gain; }
    public void setLoss(int loss) { this.loss = loss; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested write receives the same flags so the province is written under the caller's
        // rules.
        dest.writeParcelable(detail, flags);
        dest.writeInt(total);
        dest.writeInt(gain);
        dest.writeInt(loss);
    }

    /**
     * Android looks up this static field by name to rebuild a CountryStats from a Parcel.
     */
    public static final Parcelable.Creator<CountryStats> CREATOR = new Parcelable.Creator<CountryStats>() {
        public CountryStats createFromParcel(Parcel in) {
            return new CountryStats(in);
        }

        public CountryStats[] newArray(int size) {
            return new CountryStats[size];
        }
    };
}
