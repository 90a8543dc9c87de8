/*
 * A base fragment that inflates the layout id given to its constructor, then creates a
 * PreferenceStore, then calls the bindExtraViews hook for subclasses. Any failure during view
 * creation is reported through the handler from the constructor as message 102. postMessage sends
 * messages through that same handler. onPause forwards to the onPaused hook and writes a log
 * entry.
 */
package eu.valriza.game.northamericamap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import eu.valriza.game.northamericamap.data.Pair;
import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.tools.AppUtils;

public class BaseFragment extends Fragment {

    PreferenceStore preferenceStore = null;

    public Context context;
    public Handler handler;
    /**
     * Layout resource inflated by onCreateView; only the three-argument constructor sets it.
     */
    public int layoutId;

    public BaseFragment() {
    }

    @SuppressLint("ValidFragment")
    public BaseFragment(Context context, int layoutId, Handler handler) {
        try {
            this.context = context;
            this.layoutId = layoutId;
            this.handler = handler;
        } catch (Exception e) {
        }
    }

    private void initViews(View v){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        View v = null;
        try {
            v = inflater.inflate(layoutId, container, false);
            // The preference store is created before bindExtraViews, so subclasses can use it there.
            preferenceStore = new PreferenceStore(requireActivity().getApplicationContext());
            initViews(v);
            bindExtraViews(v, savedInstanceState);
        }catch (Exception e) {
            // A failure in inflation, store creation or either hook is sent as message 102 with a
            // Pair of a location label and the exception message, and v is returned anyway,
            // possibly null.
            postMessage(102,new Pair("FragmentInherited.onCreateView",e.getMessage()));
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            onPaused();
            AppUtils.log(1,"onPause");
        }catch (Exception e){
        }
    }

    /**
     * Hook for subclasses, called after the layout is inflated and preferenceStore is set;
     * exceptions it throws end up in the 102 report.
     */
    protected void bindExtraViews (View v, Bundle savedInstanceState){
    }

    /**
     * Takes a Message from the handler's pool and sets what to code, obj to the payload and both
     * args to zero, after prepareActivity runs. Any exception is swallowed, for example a null
     * handler after the no-argument constructor or a detached fragment in requireActivity, and
     * then no message is sent.
     */
    public void postMessage(int code, Object obj){
        try {
            AppUtils.prepareActivity(requireActivity());
            Message message = handler.obtainMessage();
            message.what = code;
            message.arg1 = 0;
            message.arg2 = 0;
            message.obj = obj;
            handler.sendMessage(message);
        }catch(Exception e){
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Hook run from onPause after the superclass call; exceptions it throws are swallowed and also
     * skip the log line.
     */
    protected void onPaused(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
