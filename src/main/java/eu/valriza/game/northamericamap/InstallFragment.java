/*
 * Shows the fragment_install layout. Tapping its install button sends message 51, with no payload,
 * to the handler given at construction.
 */
package eu.valriza.game.northamericamap;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class InstallFragment extends Fragment {

    private Handler handler = null;

    /**
     * The handler can only be supplied here, so the class has no no-argument constructor.
     */
    public InstallFragment(Handler handler) {
        super();
        this.handler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_install, container, false);
        bindButton(layout,savedInstanceState);
        return layout;
    }

    protected void bindButton (View layout, Bundle savedInstanceState){
        try {
            Button button = layout.findViewById(R.id.fpd_btn_install);
            button.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    sendMessage(51);
                }
            });
        }catch (Exception e){
        }
    }

    /**
     * Sets only what on a pooled Message, leaving args zero and obj null. With a null handler the
     * exception is swallowed and nothing is sent.
     */
    public void sendMessage(int mid){
        try {
            Message message = handler.obtainMessage();
            message.what = mid;
            message.arg1 = 0;
            message.arg2 = 0;
            message.obj = null;
            handler.sendMessage(message);
        }catch (Exception e){
        }
    }
}
