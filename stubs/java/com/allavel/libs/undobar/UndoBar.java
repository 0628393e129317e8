package com.allavel.libs.undobar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the undo-bar library (com.allavel.libs.undobar.UndoBar): a small working undo bar
 * built in code (no resources). It shows a message with an Undo button at the bottom of the
 * activity for the given duration; pressing Undo calls Listener.onUndo(token), running out of
 * time (or being replaced by the next bar) calls Listener.onHide(token).
 */
public class UndoBar {

    public interface Listener {
        void onHide(Object token);

        void onUndo(Object token);
    }

    public static final int DEFAULT_DURATION = 5000;

    /** The bar currently on screen, at most one per process. */
    private static UndoBar current;

    private final Activity activity;
    private final CharSequence message;
    private final Listener listener;
    private final Object token;
    private final int duration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View view;
    private boolean done;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish(false);
        }
    };

    private UndoBar(Builder b) {
        this.activity = b.activity;
        this.message = b.message;
        this.listener = b.listener;
        this.token = b.token;
        this.duration = b.duration;
    }

    public static class Builder {
        private final Activity activity;
        private CharSequence message;
        private Listener listener;
        private Object token;
        private int duration = DEFAULT_DURATION;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setUndoToken(Object token) {
            this.token = token;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public UndoBar show() {
            UndoBar bar = new UndoBar(this);
            bar.show();
            return bar;
        }
    }

    /** The bar on screen, or null. */
    public static UndoBar getCurrent() {
        return current;
    }

    public CharSequence getMessage() {
        return message;
    }

    /** Presses the Undo button. */
    public void undo() {
        finish(true);
    }

    private void show() {
        if (current != null) {
            current.finish(false);
        }
        current = this;

        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.argb(0xee, 0x32, 0x32, 0x32));

        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button button = new Button(activity);
        button.setText("Undo");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        });
        bar.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View content = activity.findViewById(android.R.id.content);
        if (content instanceof FrameLayout) {
            ((FrameLayout) content).addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            view = bar;
        }
        handler.postDelayed(timeout, duration);
    }

    private void finish(boolean undone) {
        if (done) {
            return;
        }
        done = true;
        handler.removeCallbacks(timeout);
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (current == this) {
            current = null;
        }
        if (listener != null) {
            if (undone) {
                listener.onUndo(token);
            } else {
                listener.onHide(token);
            }
        }
    }
}
