/*
 * Shows the application's shared log buffer as a debug panel. refreshViews renders the buffer's
 * logs at the current level, along with two timestamps and the level and conf labels. bindViews,
 * called from onCreateView, wires the buttons. They clear the buffer, cycle the level, cycle a
 * conf value saved to preferences, or post fixed message codes to the Handler given at
 * construction. Every button redraws the panel afterwards. The level and conf values live only in
 * this instance and start at 0 and "".
 */
package eu.valriza.game.northamericamap;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.valriza.game.northamericamap.data.LogBuffer;
import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.tools.DateUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

public class LogFragment extends Fragment {
    private TextView logsText = null;
    private TMApplication app;
    private TextView timeText;
    private TextView levelText;
    private TextView confText;
    private Handler handler = null;
    /**
     * Level passed to formatLogs; the level button cycles it 0, 1, 2, 3, 4 and back to 0.
     */
    private int level = 0;
    /**
     * Cycled "", "A", "B" and back to "" by the conf button, which also stores each new value
     * under KEY_TEST_AD.
     */
    private String conf = "";

    /**
     * Receives every command from sendCommand; nothing in this class replaces it afterwards.
     */
    public LogFragment(Handler h) {
        this.handler = h;
    }

    private void refreshViews() {
        LogBuffer logs = app.getLogBuffer();

        logsText.setText(logs.formatLogs(level));

        // t1 is getStartTime as time of day only, and t2 is getCreatedTime with its date; the
        // label below pairs "Start=" with t2 and "last=" with t1.
        String t1 = DateUtils.formatDate(logs.getStartTime(), "HH:mm:ss");
        String t2 = DateUtils.formatDate(logs.getCreatedTime(), "yyyy-MM-dd HH:mm:ss");

        this.timeText.setText("Start=" + t2 + " last=" + t1);

        this.levelText.setText("Level" + level);

        this.confText.setText("Conf" + conf);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_logs, container, false);

        bindViews(v, savedInstanceState);

        return v;
    }

    /**
     * All lookups and listeners sit in one try block, so an exception at any step silently ends
     * binding, leaving the later buttons without listeners and skipping the first refreshViews.
     */
    protected void bindViews(View v, Bundle savedInstanceState) {
        try {
            app = (TMApplication) getActivity().getApplication();

            logsText = v.findViewById(R.id.fl_tv_logs);
            this.timeText = v.findViewById(R.id.fl_tv_time);
            this.levelText = v.findViewById(R.id.fl_tv_level);
            this.confText = v.findViewById(R.id.fl_tv_conf);

            FrameLayout stat = v.findViewById(R.id.fl_fl_add_stat);

            stat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCommand(0x006c);

                    // sendMessage only hands the message to the handler's queue, so this redraw
                    // may run before the handler has acted on the command.
                    refreshViews();
                }
            });

            FrameLayout reset = v.findViewById(R.id.fl_fl_reset);

            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.getLogBuffer().clearLogs();

                    refreshViews();
                }
            });

            FrameLayout refresh = v.findViewById(R.id.fl_fl_refersh);

            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshViews();
                }
            });

            FrameLayout level = v.findViewById(R.id.fl_fl_level);

            level.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any value outside 0 to 3 wraps to 0, so a level of 4 goes back to 0 on the
                    // next click.
                    if (LogFragment.this.level == 0) {
                        LogFragment.this.level = 1;
                    } else if (LogFragment.this.level == 1) {
                        LogFragment.this.level = 2;
                    } else if (LogFragment.this.level == 2) {
                        LogFragment.this.level = 3;
                    } else if (LogFragment.this.level == 3) {
                        LogFragment.this.level = 4;
                    } else {
                        LogFragment.this.level = 0;
                    }

                    refreshViews();
                }
            });

            FrameLayout conf = v.findViewById(R.id.fl_fl_conf);

            conf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LogFragment.this.conf.equals("")) {
                        LogFragment.this.conf = "A";
                    } else if (LogFragment.this.conf.equals("A")) {
                        LogFragment.this.conf = "B";
                    } else {
                        LogFragment.this.conf = "";
                    }

                    // A new PreferenceStore is built on each click; the stored value outlasts this
                    // fragment, unlike the conf field itself.
                    PreferenceStore store = new PreferenceStore(getActivity().getApplicationContext());

                    store.setString(PreferenceStore.KEY_TEST_AD, LogFragment.this.conf);

                    refreshViews();
                }
            });

            conf.setVisibility(View.GONE);

            FrameLayout reload = v.findViewById(R.id.fl_fl_reload);

            reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both codes go to the same handler in this order, and its queue delivers them
                    // in that order.
                    sendCommand(0x006d);
                    sendCommand(0x006e);

                    refreshViews();
                }
            });

            FrameLayout show = v.findViewById(R.id.fl_fl_show);

            show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCommand(0x006b);

                    refreshViews();
                }
            });

            FrameLayout sw = v.findViewById(R.id.fl_fl_switch);

            sw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCommand(0x0067);
                    sendCommand(0x006a);

                    refreshViews();
                }
            });

            // Initial draw, so the panel shows the buffer at level 0 before any click.
            refreshViews();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a message carrying only the code, with arg1, arg2 and obj cleared. A null handler or
     * any failure while sending is swallowed, so the click then only redraws.
     */
    public void sendCommand(int mc) {
        try {
            Message m = handler.obtainMessage();

            m.what = mc;
            m.arg1 = 0;
            m.arg2 = 0;
            m.obj = null;

            handler.sendMessage(m);
        } catch (Exception e) {
        }
    }
}
