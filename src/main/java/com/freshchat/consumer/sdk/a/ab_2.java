/*
 * Displays quick-reply choices as a list of buttons. Each QuickReplyButtonFragment in the supplied
 * list is bound to one inflated button, and labels longer than 30 characters are shortened. A tap
 * on the button's parent frame goes to an ac_2 listener, which is given this adapter and the full
 * label. The static accessors let that listener and other code reach the adapter's callback and a
 * holder's views.
 */
package com.freshchat.consumer.sdk.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.freshchat.consumer.sdk.R;
import com.freshchat.consumer.sdk.beans.fragment.MessageFragment;
import com.freshchat.consumer.sdk.beans.fragment.QuickReplyButtonFragment;

import java.util.List;

public class ab_2 extends RecyclerView.Adapter<ab_2.b_2> {
    private final List<MessageFragment> jL;
    private final a_2 jM;
    private final Context a;

    public ab_2(Context context, List<MessageFragment> fragments, a_2 listener) {
        this.jL = fragments;
        this.jM = listener;
        this.a = context;
    }

    public static a_2 a(ab_2 adapter) {
        return adapter.jM;
    }

    public class b_2 extends RecyclerView.ViewHolder {
        private final FrameLayout jQ;
        private final Button jP;

        public b_2(View itemView) {
            super(itemView);
            jQ = itemView.findViewById(R.id.freshchat_quick_action_button_parent_view);
            jP = itemView.findViewById(R.id.freshchat_quick_action_button);
        }

        public static Button a(b_2 holder) {
            return holder.dC();
        }

        public static FrameLayout b(b_2 holder) {
            return holder.dD();
        }

        private Button dC() {
            return jP;
        }

        private FrameLayout dD() {
            return jQ;
        }
    }

    @Override
    public b_2 onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(a).inflate(R.layout.freshchat_quick_actions_button, parent, false);
        return new b_2(view);
    }

    public void a(b_2 holder, int position) {
        Button button = b_2.a(holder);
        // When w_2.a rejects the list, nothing is bound; getItemCount applies the same check and
        // then reports zero rows.
        if (com.freshchat.consumer.sdk.util.w_2.a(jL)) {
            MessageFragment fragment = jL.get(position);
            if (fragment instanceof QuickReplyButtonFragment) {
                String label = ((QuickReplyButtonFragment) fragment).getLabel();
                // For a 45-character label the button shows the first 30 characters plus "...", 33
                // characters in all; a label of exactly 30 is shown whole.
                if (label.length() > 30) {
                    button.setText(label.substring(0, 30) + "...");
                } else {
                    button.setText(label);
                }
                // The listener is set on the frame rather than the button and receives the
                // untruncated label, so the callback never sees the shortened text.
                b_2.b(holder).setOnClickListener(new ac_2(this, label));
            }
        }
    }

    @Override
    public void onBindViewHolder(b_2 holder, int position) {
        a(holder, position);
    }

    @Override
    public int getItemCount() {
        return com.freshchat.consumer.sdk.util.w_2.a(jL) ? jL.size() : 0;
    }

    public interface a_2 {
        void h(String label);
    }
}
