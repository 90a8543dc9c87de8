/*
 * Binds a list of MapCountry records into rows that show a number, a name and a date formatted to
 * the minute. getView inflates a new row or reuses one through a RecordViewHolder kept as the
 * row's tag, then writes the record's fields into its three text views. No task is queued on the
 * executor the constructor creates.
 */
package eu.valriza.game.northamericamap.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.valriza.game.northamericamap.R;
import eu.valriza.game.northamericamap.database.MapCountry;
import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.DateUtils;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class RecordAdapter extends BaseAdapter {

    private Context context;
    private ThreadPoolExecutor executor;
    private LayoutInflater inflater;
    private int itemLayoutId;
    public boolean pending = false;
    private Drawable placeholder = null;
    private ArrayList<MapCountry> records = null;

    /**
     * Kept as the row view's tag. record is the entry the row was inflated for, and getView
     * compares it by id.
     */
    public class RecordViewHolder {
        public TextView dateView;
        public TextView numberView;
        public TextView nameView;
        public MapCountry record;

        private RecordViewHolder(TextView numberView, TextView nameView,
                                 TextView dateView, MapCountry record) {
            this.numberView = numberView;
            this.nameView = nameView;
            this.dateView = dateView;
            this.record = record;
        }
    }

    /**
     * items must not be null, since getCount and getView read it directly.
     */
    public RecordAdapter(Context context, int resource, ArrayList<MapCountry> items) {
        this.context = context;
        this.records = items;
        this.itemLayoutId = resource;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    }

    public int getCount() {
        return this.records.size();
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    /**
     * Any exception, including a position outside records, is printed, and convertView is returned
     * as it stands at that point.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordViewHolder holder = null;
        TextView numberView = null;
        TextView nameView = null;
        TextView dateView = null;
        try {
            if (convertView != null) {
                holder = (RecordViewHolder) convertView.getTag();
            }

            MapCountry record = this.records.get(position);

            // A new row is inflated when there is no holder or it holds the same record; otherwise its views are reused.
            if (holder == null || record.getId() == holder.record.getId()) {
                convertView = this.inflater.inflate(this.itemLayoutId, null);
                numberView = (TextView) convertView.findViewById(R.id.icm_tv_Lp);
                nameView = (TextView) convertView.findViewById(R.id.icm_tv_Name);
                dateView = (TextView) convertView.findViewById(R.id.icm_tv_Data);
                convertView.setTag(new RecordViewHolder(numberView, nameView, dateView, record));
            } else {
                numberView = holder.numberView;
                nameView = holder.nameView;
                dateView = holder.dateView;
            }
            if (record != null) {
                // The number is converted to text through AppUtils.intToString.
                numberView.setText(AppUtils.intToString(record.getNumber()));
                // Each view's tag is set to the row's current position on every bind.
                numberView.setTag(Integer.valueOf(position));
                nameView.setText(record.getName());
                nameView.setTag(Integer.valueOf(position));
                // The pattern puts the year first and shows time to the minute, with a 24-hour
                // clock.
                dateView.setText(DateUtils.formatDate(record.getDate(), "yyyy-MM-dd HH:mm"));
                dateView.setTag(Integer.valueOf(position));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
