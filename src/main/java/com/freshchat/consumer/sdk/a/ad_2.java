/*
 * Backs a dropdown of reply options, shown either as single-select rows, where a tap is passed on
 * at once, or as multi-select rows with checkboxes. QuickReplyButtonFragment rows keep their
 * picked items in jW and jR, while MultiSelectCheckedButtonFragment rows use the list returned by
 * j_2.fA().fC(), which lives outside the adapter. an() and dF() are select-all toggles for the two
 * kinds, and ag() and dE() sort the picked items and hand them on. Every outbound callback carries
 * the id given at construction.
 */
package com.freshchat.consumer.sdk.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.freshchat.consumer.sdk.R;
import com.freshchat.consumer.sdk.beans.QuickReplyOptions;
import com.freshchat.consumer.sdk.beans.fragment.CallbackButtonFragment;
import com.freshchat.consumer.sdk.beans.fragment.MessageFragment;
import com.freshchat.consumer.sdk.beans.fragment.MultiSelectCheckedButtonFragment;
import com.freshchat.consumer.sdk.beans.fragment.QuickReplyButtonFragment;
import com.freshchat.consumer.sdk.beans.fragment.SectionKey;
import com.freshchat.consumer.sdk.util.ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ad_2 extends RecyclerView.Adapter<ad_2.e_2> {

    private final long a;
    private final Context b;
    private final LayoutInflater hq;
    private final a_2 jS;
    private final c_2 jX;
    private final b_2 jY;
    private final d_2 jV;
    /**
     * Copy of the quick-reply picks, typed as MessageFragment; an() fills and clears it together
     * with jW, and both lists are also reachable through the static accessors d and c.
     */
    private final List<MessageFragment> jR = new ArrayList<>();
    private final List<QuickReplyButtonFragment> jW = new ArrayList<>();
    public final QuickReplyOptions.QuickReplyMessageType c;
    public final QuickReplyOptions.DropdownType jT;
    /**
     * Set by an() and dF(): true after a toggle picks all rows, or in an() when jW already held as
     * many items as the list; false otherwise.
     */
    boolean d;
    /**
     * Style attribute applied to the row text at the end of each bind; it is reset for each row
     * and changed by a(CheckBox, e_2, int, boolean).
     */
    int jZ = 0;
    private List<MessageFragment> dD;

    public ad_2(final Context context, final List<MessageFragment> fragments, final a_2 listener, final long id,
                final QuickReplyOptions.DropdownType dropdownType, final d_2 callback, final c_2 sortCallback, final b_2 multiSelectSortCallback, final QuickReplyOptions.QuickReplyMessageType messageType) {
        this.dD = fragments;
        this.jS = listener;
        this.hq = LayoutInflater.from(context);
        this.a = id;
        this.b = context;
        this.jT = dropdownType;
        this.jV = callback;
        this.jX = sortCallback;
        this.jY = multiSelectSortCallback;
        this.c = messageType;
    }

    public static long a(ad_2 adapter) {
        return adapter.a;
    }

    public static a_2 b(ad_2 adapter) {
        return adapter.jS;
    }

    public static List c(ad_2 adapter) {
        return adapter.jW;
    }

    public static List d(ad_2 adapter) {
        return adapter.jR;
    }

    public static d_2 e(ad_2 adapter) {
        return adapter.jV;
    }

    public static void a(ad_2 adapter, e_2 holder, CheckBox checkBox) {
        adapter.a(holder, checkBox);
    }

    @Override
    public e_2 onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = hq.inflate(R.layout.freshchat_listitem_dropdown, parent, false);
        return new e_2(view);
    }

    /**
     * Replaces the list reference and redraws every row, since no changed range is reported.
     */
    public void f(List<MessageFragment> fragments) {
        this.dD = fragments;
        notifyDataSetChanged();
    }

    public void a(e_2 holder, int position) {
        TextView textView = e_2.a(holder);
        // jZ is a field shared by all rows, so it must start from the plain style here, or a
        // previous selected row's style would carry over.
        jZ = R.attr.freshchatDropDownItemTextStyle;
        final CheckBox checkBox = e_2.b(holder);
        final MessageFragment messageFragment = s(position);
        // The recycled checkbox may still hold a listener tied to another fragment; removing it
        // first keeps the setChecked calls below from firing that listener.
        checkBox.setOnCheckedChangeListener(null);
        if (messageFragment instanceof QuickReplyButtonFragment) {
            final QuickReplyButtonFragment fragment = (QuickReplyButtonFragment) messageFragment;
            com.freshchat.consumer.sdk.l.z_2 buttonHtmlLabel = new com.freshchat.consumer.sdk.l.z_2(b);
            buttonHtmlLabel.b(fragment);
            // Newlines become spaces and the ends are trimmed, so a multi-line label reads as one
            // line in the row.
            textView.setText(ds.a(buttonHtmlLabel.mr()).toString().replace("\n", " ").trim());
            if (jT == QuickReplyOptions.DropdownType.SINGLE_SELECT) {
                com.freshchat.consumer.sdk.b.o_2.d(checkBox);
                e_2.c(holder).setOnClickListener(new ae_2(this, messageFragment));
            } else {
                // Checked state comes from the fragment: a picked fragment checks the box with the
                // selected style, an unpicked one unchecks a box left checked by a recycled row,
                // and otherwise nothing changes.
                if (fragment.isSelected()) {
                    a(checkBox, holder, R.attr.freshchatDropDownSelectedItemTextStyle, true);
                } else if (checkBox.isChecked()) {
                    a(checkBox, holder, R.attr.freshchatDropDownItemTextStyle, false);
                }
                checkBox.setOnCheckedChangeListener(new af_2(this, messageFragment, holder));
                e_2.c(holder).setOnClickListener(new ag_2(this, holder, checkBox));
            }
        } else if (messageFragment instanceof MultiSelectCheckedButtonFragment) {
            final MultiSelectCheckedButtonFragment fragment = (MultiSelectCheckedButtonFragment) messageFragment;
            List<MessageFragment> fragments = fragment.getFragmentsForSection(SectionKey.BUTTON_CALLBACK);
            // Every callback button whose label ds.c does not reject overwrites the text, so the
            // last such label wins; if there is none, the row keeps its earlier text.
            if (com.freshchat.consumer.sdk.util.w_2.a(fragments)) {
                for (MessageFragment f : fragments) {
                    if (f instanceof CallbackButtonFragment) {
                        CallbackButtonFragment buttonFragment = (CallbackButtonFragment) f;
                        final String label = buttonFragment.getLabel();
                        if (ds.c(label)) {
                            continue;
                        }
                        textView.setText(ds.a(label).toString().replace("\n", " ").trim());
                    }
                }
            }

            if (fragment.isSelected()) {
                a(checkBox, holder, R.attr.freshchatDropDownSelectedItemTextStyle, true);
            } else if (checkBox.isChecked()) {
                a(checkBox, holder, R.attr.freshchatDropDownItemTextStyle, false);
            }
            checkBox.setOnCheckedChangeListener(new ah_2(this, messageFragment, holder));
            e_2.c(holder).setOnClickListener(new ai(this, holder, checkBox));
        }
        if (textView != null) {
            com.freshchat.consumer.sdk.b.o_2.a(b, textView, jZ);
        }

    }

    private void a(CheckBox checkBox, e_2 holder, int textStyle, boolean isChecked) {
        checkBox.setChecked(isChecked);
        e_2.d(holder).setSelected(isChecked);
        jZ = textStyle;
    }

    private MessageFragment s(int position) {
        // Returns null when w_2.e rejects the list; such a row matches neither branch in the bind
        // and only gets the plain style.
        return com.freshchat.consumer.sdk.util.w_2.e(dD) ? null : dD.get(position);
    }

    /**
     * Sorts jW in place with the ak comparator, then passes that same list and the id to the sort
     * callback.
     */
    public void ag() {
        Collections.sort(jW, new ak(this));
        jX.a(jW, a);
    }

    /**
     * Select-all toggle for quick-reply rows. With 3 rows and jW empty, all 3 go into jW and jR, d
     * becomes true, and the full list is sent with isButtonClicked true. Called again with all 3
     * picked, it sends the full list with false. With 1 of 3 picked, d becomes false and jR is
     * sent. In both of those cases jW and jR are then emptied. Every row must be a
     * QuickReplyButtonFragment or the cast fails.
     */
    public void an() {
        if (jW.size() == 0) {
            jR.clear();
            for (MessageFragment f : dD) {
                jW.add((QuickReplyButtonFragment) f);
            }
            jR.addAll(dD);
            d = true;
            jV.a(dD, null, true, false);
        } else {
            if (jW.size() == dD.size()) {
                d = true;
                jV.a(dD, null, false, false);
            } else {
                d = false;
                jV.a(jR, null, false, false);
            }
            jW.clear();
            jR.clear();
        }
    }

    public void dE() {
        Collections.sort(com.freshchat.consumer.sdk.b.j_2.fA().fC(), new aj(this));
        jY.b(com.freshchat.consumer.sdk.b.j_2.fA().fC(), a);
    }

    /**
     * Select-all toggle for multi-select rows using the shared store. If the store is empty, every
     * non-null row is added and the store is sent with isButtonClicked true. Otherwise the store
     * is sent with removeTopview true and left as it is. Each non-null row must be a
     * MultiSelectCheckedButtonFragment.
     */
    public void dF() {
        if (com.freshchat.consumer.sdk.b.j_2.fA().fC().size() == 0) {
            for (MessageFragment f : dD) {
                if (f != null) {
                    com.freshchat.consumer.sdk.b.j_2.fA().b((MultiSelectCheckedButtonFragment) f);
                }
            }
            d = true;
            jV.a(com.freshchat.consumer.sdk.b.j_2.fA().fC(), null, true, false, false);
        } else {
            d = false;
            jV.a(com.freshchat.consumer.sdk.b.j_2.fA().fC(), null, false, true, false);
        }
    }

    @Override
    public int getItemCount() {
        return com.freshchat.consumer.sdk.util.w_2.b(dD);
    }

    @Override
    public void onBindViewHolder(e_2 holder, int position) {
        a(holder, position);
    }

    private void a(e_2 holder, CheckBox checkBox) {
        // Flips the checkbox and the row together: if either is currently set, both become unset;
        // only when neither is set do both become set.
        boolean isSelected = !e_2.c(holder).isSelected() && !checkBox.isChecked();
        checkBox.setChecked(isSelected);
        e_2.c(holder).setSelected(isSelected);
    }

    public interface a_2 {
        void a(QuickReplyButtonFragment fragment, long id);
    }

    public interface c_2 {
        void a(List<QuickReplyButtonFragment> fragments, long id);
    }

    public interface b_2 {
        void b(List<MultiSelectCheckedButtonFragment> fragments, long id);
    }

    /**
     * an() uses the four-argument form and dF() the five-argument form.
     */
    public interface d_2 {
        void a(List<MessageFragment> fragments, MessageFragment fragment, boolean isButtonClicked, boolean removeTopview);

        void a(List<MultiSelectCheckedButtonFragment> fragments, MessageFragment fragment, boolean isButtonClicked, boolean removeTopview, boolean sendSelections);
    }

    public class e_2 extends RecyclerView.ViewHolder {

        private final TextView kf;
        private final CheckBox kj;
        private final LinearLayoutCompat kk;

        public e_2(View itemView) {
            super(itemView);
            kf = itemView.findViewById(R.id.drop_down_list_item_text);
            kj = itemView.findViewById(R.id.freshchat_selection_checkbox);
            kk = itemView.findViewById(R.id.item_layout);
        }

        public static TextView a(e_2 holder) {
            return holder.dG();
        }

        public static CheckBox b(e_2 holder) {
            return holder.dH();
        }

        public static LinearLayoutCompat c(e_2 holder) {
            return holder.dI();
        }

        public static LinearLayoutCompat d(e_2 holder) {
            return holder.kk;
        }

        private TextView dG() {
            return kf;
        }

        private CheckBox dH() {
            return kj;
        }

        private LinearLayoutCompat dI() {
            return kk;
        }
    }
}
