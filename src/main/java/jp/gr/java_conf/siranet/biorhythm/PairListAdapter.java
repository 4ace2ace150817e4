/*
 * Binds a caller-owned list of PersonData to RecyclerView rows inflated from
 * row_person_list_graph_2. Each row shows a name, a numeric birthday, an icon and, when showGraph
 * is on, three percentages. Insert, update, move and remove edit the list and send the matching
 * notify call, which keeps the view in step. Row and action-button clicks go to onItemClick and
 * onActionClick, which do nothing here and which subclasses can override. setMyBirthday and
 * setShowGraph take effect on the next bind.
 */
package jp.gr.java_conf.siranet.biorhythm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Like PersonListAdapter, but each row shows GraphView2.phaseCosine results against myBirthday
 * as percentages; the list is stored as given, not copied.
 */
public abstract class PairListAdapter extends RecyclerView.Adapter {

    /**
     * Caches the row's child views once, so binding does not search the view tree again.
     */
    static public class GraphViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView nameText;
        public TextView birthdayText;
        public ImageButton actionButton;

        public LinearLayout graphLayout;
        public TextView physicalText;
        public TextView emotionalText;
        public TextView intellectualText;

        public GraphViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.personIcon);
            nameText = itemView.findViewById(R.id.personName);
            birthdayText = itemView.findViewById(R.id.personBirthday);
            actionButton = itemView.findViewById(R.id.actionButton);

            graphLayout = itemView.findViewById(R.id.graphLayout);
            physicalText = itemView.findViewById(R.id.physicalText);
            emotionalText = itemView.findViewById(R.id.emotionalText);
            intellectualText = itemView.findViewById(R.id.intellectualText);
        }
    }

    private boolean showGraph = false;
    private Context context;
    private ArrayList<PersonData> items;
    private Date referenceDate;
    private long myBirthday;

    public PairListAdapter(Context context, ArrayList<PersonData> items, boolean showGraph) {
        this.context = context;
        this.items = items;
        this.showGraph = showGraph;
    }

    /**
     * position may equal the list size to append; a position beyond that makes ArrayList.add throw
     * IndexOutOfBoundsException.
     */
    public void insertPerson(int position, PersonData data) {
        items.add(position, data);
        notifyItemInserted(position);
    }

    public PersonData getPerson(int index) {
        return items.get(index);
    }

    public void updatePerson(int position, PersonData data) {
        items.set(position, data);
        notifyItemChanged(position);
    }

    /**
     * リストの項目を移動する
     * @param fromPosition 移動元の位置
     * @param toPosition 移動先の位置
     */
    public void movePerson(int fromPosition, int toPosition) {
        LogUtil.log("check1", "move " + fromPosition + " " + toPosition);

        // Shifts the items between the two positions by one and drops the moved item into the gap,
        // which gives the same result as remove then add. Example: moving [A,B,C,D] from 1 to 3
        // holds B, slides C and D to 1 and 2, and puts B at 3, giving [A,C,D,B].
        if (fromPosition < toPosition) {
            PersonData data = items.get(fromPosition);

            for (int i = fromPosition; i < toPosition; ++i) {
                items.set(i, items.get(i + 1));
            }

            items.set(toPosition, data);
        }
        // Mirror case, shifting toward the end. Equal positions change nothing but still notify a
        // move.
        if (fromPosition > toPosition) {
            PersonData data = items.get(fromPosition);

            for (int i = fromPosition; i > toPosition; --i) {
                items.set(i, items.get(i - 1));
            }

            items.set(toPosition, data);
        }

        notifyItemMoved(fromPosition, toPosition);
    }

    public void bindItem(GraphViewHolder holder, int index) {
        PersonData data = items.get(index);

        holder.nameText.setText(data.mName);

        Date date = data.mBirthday;
        String text = DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
        holder.birthdayText.setText(text);

        // The default icon is a white vector tinted with SRC_IN so it takes mIconColor;
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        if (data.mIconCategory == PersonData.ICON_CATEGORY_DEFAULT) {
            holder.icon.setImageResource(R.drawable.ic_account_circle_white_48dp);
            holder.icon.setColorFilter(Color.parseColor(data.mIconColor), PorterDuff.Mode.SRC_IN);
        } else {
            Bitmap bitmap = AppUtils.loadBitmap(context, data.mIconFilename);
            // With no bitmap, the icon is left empty, not the reused holder's previous one.
            if (bitmap != null) {
                // Clears any tint a recycled holder may carry from a default-icon row, so the
                // photo shows in its own colors.
                holder.icon.clearColorFilter();
                holder.icon.setImageBitmap(bitmap);
            } else {
                holder.icon.setImageDrawable(null);
            }
        }

        if (showGraph) {
            holder.graphLayout.setVisibility(View.VISIBLE);

            // Created only to compute values and never added to the layout; a new one is built on
            // each bind.
            GraphView2 graphView = new GraphView2(context);

            Calendar birthday = Calendar.getInstance();
            birthday.setTime(data.mBirthday);
            // myBirthday goes in as the first birthday and the row's birthday as the second; it
            // is 0 if setMyBirthday was never called.
            graphView.setMyBirthday(myBirthday);
            graphView.setYourBirthday(birthday.getTimeInMillis());
            // Each result is scaled by 100 for display. The values 23, 28 and 33 are passed for
            // the physical, emotional and intellectual results.
            float physical = graphView.phaseCosine(23f) * 100;
            float emotional = graphView.phaseCosine(28f) * 100;
            float intellectual = graphView.phaseCosine(33f) * 100;

            // Locale.US fixes the decimal point, so 0.5 shows as 50.00% whatever the device
            // locale.
            holder.physicalText.setText(String.format(Locale.US, "%.2f%%", physical));
            holder.emotionalText.setText(String.format(Locale.US, "%.2f%%", emotional));
            holder.intellectualText.setText(String.format(Locale.US, "%.2f%%", intellectual));
        } else {
            // GONE removes the block from layout, so it takes no space in the row.
            holder.graphLayout.setVisibility(View.GONE);
        }
    }

    public void removePerson(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void setReferenceDate(Date date) {
        referenceDate = date;
    }

    public void setMyBirthday(long myBirthday) {
        this.myBirthday = myBirthday;
    }

    public void setShowGraph(boolean showGraph) {
        this.showGraph = showGraph;
    }

    @Override
    public GraphViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_person_list_graph_2, parent, false);
        final GraphViewHolder holder = new GraphViewHolder(view);

        // Listeners are set once per holder and read the position at click time, so a row moved
        // since binding reports where it is now. getAdapterPosition gives RecyclerView.NO_POSITION
        // (-1) while the row is being removed, and the hooks receive that value as is.
        holder.actionButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                onActionClick(position);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                onItemClick(position);
            }
        });

        return holder;
    }

    protected void onActionClick(final int position) {
        // Do nothing.
    }

    protected void onItemClick(final int position) {
        // Do nothing.
    }

    @Override
    public int getItemCount() {
        // The count is the live list size, so changes made to the list outside these methods need
        // their own notify call.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so the cast always succeeds.
        bindItem((GraphViewHolder) holder, position);
    }
}
