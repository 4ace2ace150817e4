/*
 * Binds a caller-owned list of PersonData to RecyclerView rows inflated from
 * row_person_list_graph. Each row shows a name, a numeric birthday, an icon and, when showGraph is
 * on, three aspect texts. Each aspect text comes from AppUtils.getAspectText, fed
 * GraphView.computeSine values at the reference date and at the day after. List edits go through
 * insert, update, move and remove, each paired with its notify call, and clicks reach the
 * overridable onItemClick and onActionClick hooks.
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

public abstract class PersonListAdapter extends RecyclerView.Adapter {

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

    public PersonListAdapter(Context context, ArrayList<PersonData> items, boolean showGraph) {
        this.context = context;
        this.items = items;
        this.showGraph = showGraph;
    }

    public void insertPerson(int position, PersonData data) {
        items.add(position, data);
        notifyItemInserted(position);
    }

    public PersonData getPerson(int index) {
        return items.get(index);
    }

    /**
     * Returns the adapter's own list, so edits made through it bypass the notify calls.
     */
    public ArrayList<PersonData> getPersonList() {
        return items;
    }

    /**
     * Replaces the item in place; the position must already exist, or ArrayList.set throws
     * IndexOutOfBoundsException.
     */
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

        // The forward case shifts the items after fromPosition back by one. Equal positions skip
        // both branches but still notify.
        if (fromPosition < toPosition) {
            PersonData data = items.get(fromPosition);

            for (int i = fromPosition; i < toPosition; ++i) {
                items.set(i, items.get(i + 1));
            }

            items.set(toPosition, data);
        }
        // The backward case rotates the range the other way. Example: moving [A,B,C,D] from 3 to 0
        // holds D, slides C, B and A up to 3, 2 and 1, and puts D at 0, giving [D,A,B,C].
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

        // Default icons are tinted with SRC_IN to mIconColor; parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        if (data.mIconCategory == PersonData.ICON_CATEGORY_DEFAULT) {
            holder.icon.setImageResource(R.drawable.ic_account_circle_white_48dp);
            holder.icon.setColorFilter(Color.parseColor(data.mIconColor), PorterDuff.Mode.SRC_IN);
        } else {
            Bitmap bitmap = AppUtils.loadBitmap(context, data.mIconFilename);
            // With a null bitmap, the icon is left empty, so a recycled holder does not keep the
            // icon it showed before.
            if (bitmap != null) {
                // Drops any tint left on this recycled holder by an earlier default-icon row.
                holder.icon.clearColorFilter();
                holder.icon.setImageBitmap(bitmap);
            } else {
                holder.icon.setImageDrawable(null);
            }
        }

        if (showGraph) {
            holder.graphLayout.setVisibility(View.VISIBLE);

            // Used only for its calculations and never shown; a fresh instance is made on each
            // bind.
            GraphView graphView = new GraphView(context);

            Calendar birthday = Calendar.getInstance();
            birthday.setTime(data.mBirthday);
            graphView.setBirthday(birthday.getTimeInMillis());

            // referenceDate must be set before any bind with showGraph on, because it seeds this
            // calendar.
            Calendar today = Calendar.getInstance();
            today.setTime(referenceDate);
            // Each pair of values is the reference day's and the next day's result for one period.
            // The values 23, 28 and 33 feed the physical, emotional and intellectual lines.
            float physicalT = graphView.computeSine(today.getTimeInMillis(), 23f);
            float emotionalT = graphView.computeSine(today.getTimeInMillis(), 28f);
            float intellectualT = graphView.computeSine(today.getTimeInMillis(), 33f);

            // add, unlike roll, carries into the next year, so a reference date on the year's last
            // day yields the first day of the next year.
            today.add(Calendar.DAY_OF_YEAR, 1);
            float physicalT1 = graphView.computeSine(today.getTimeInMillis(), 23f);
            float emotionalT1 = graphView.computeSine(today.getTimeInMillis(), 28f);
            float intellectualT1 = graphView.computeSine(today.getTimeInMillis(), 33f);

            // getAspectText gets both values of a pair, in day order.
            holder.physicalText.setText(AppUtils.getAspectText(context, physicalT, physicalT1));
            holder.emotionalText.setText(AppUtils.getAspectText(context, emotionalT, emotionalT1));
            holder.intellectualText.setText(AppUtils.getAspectText(context, intellectualT, intellectualT1));
        } else {
            // Hidden with GONE, so the block takes no space in the row.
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

    public void setShowGraph(boolean showGraph) {
        this.showGraph = showGraph;
    }

    @Override
    public GraphViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_person_list_graph, parent, false);
        final GraphViewHolder holder = new GraphViewHolder(view);

        // The position is read at click time through getAdapterPosition, so moves since binding
        // are reflected. It is RecyclerView.NO_POSITION (-1) while the row is being removed.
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
        // Live list size, so edits made outside these methods must be followed by a notify call.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // All holders come from onCreateViewHolder, so this cast holds.
        bindItem((GraphViewHolder) holder, position);
    }
}
