/*
 * Feeds a list of calendar time slots to an AdapterView, recycling each row view with a b_2 holder
 * kept in the view's tag. Each slot's text comes from an l.ad_2 label built from the slot, and the
 * row's click listener an is given the holder and that label.
 */
package com.freshchat.consumer.sdk.a;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.freshchat.consumer.sdk.R;
import com.freshchat.consumer.sdk.beans.CalendarDay;

import java.util.List;

public class al extends BaseAdapter {

    private final a_2 ko;
    private final List<CalendarDay.TimeSlot> kl;

    public al(List<CalendarDay.TimeSlot> timeSlots, a_2 listener) {
        this.kl = timeSlots;
        this.ko = listener;
    }

    public static a_2 a(al adapter) {
        return adapter.ko;
    }

    @Override
    public int getCount() {
        return com.freshchat.consumer.sdk.util.w_2.b(kl);
    }

    @Override
    public CalendarDay.TimeSlot getItem(int position) {
        // Returns null when w_2.e rejects the list; getView then leaves the row's old text and
        // listener in place.
        return com.freshchat.consumer.sdk.util.w_2.e(kl) ? null : kl.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;
        b_2 viewHolder;
        // A new view gets a holder stored as its tag; a recycled view reuses the holder from its
        // tag instead of looking up its views again.
        if (listItem == null) {
            listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.freshchat_calendar_timeslot_view, parent, false);
            viewHolder = new b_2(listItem);
            listItem.setTag(viewHolder);
        } else {
            viewHolder = (b_2) listItem.getTag();
        }
        CalendarDay.TimeSlot timeSlot = getItem(position);
        if (viewHolder != null && timeSlot != null) {
            com.freshchat.consumer.sdk.l.ad_2 timeSlotHtmlLabel = new com.freshchat.consumer.sdk.l.ad_2(parent.getContext());
            timeSlotHtmlLabel.c(timeSlot);
            b_2.a(viewHolder, timeSlotHtmlLabel);
        }
        return listItem;
    }

    public interface a_2 {
        void a(CalendarDay.TimeSlot timeSlot);
    }

    public class b_2 {

        private final TextView kq;

        private b_2(View itemView) {
            // The inflated layout's root must itself be a TextView, or this cast fails.
            this.kq = (TextView) itemView;
        }

        public static void a(b_2 viewHolder, com.freshchat.consumer.sdk.l.ad_2 timeSlotHtmlLabel) {
            viewHolder.a(timeSlotHtmlLabel);
        }

        private void a(final com.freshchat.consumer.sdk.l.ad_2 timeSlotHtmlLabel) {
            kq.setText(timeSlotHtmlLabel.mw());
            // Each bind sets a new listener, replacing the one from the slot the view showed
            // before.
            kq.setOnClickListener(new an(this, timeSlotHtmlLabel));
        }
    }
}
