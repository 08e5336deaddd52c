/*
 * Turns a Function array into rows showing each title and highlights at most one row, the one
 * whose position equals selectId. getView reuses a recycled row and its cached ViewHolder, binds
 * the title, then repaints the background. setSelected changes the highlighted position and forces
 * the list to redraw.
 */
package selrirel.bluetoothmanager;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 功能列表适配器
 */
public class FunctionAdapter extends ArrayAdapter<Function> {
    private final int mResourceId;      // 列表项布局资源ID
    private final Function[] functions;    // 功能列表
    /**
     * -1 means no row is highlighted, since positions start at 0.
     */
    private int selectId = -1;
    public FunctionAdapter(Context context, int resource, Function[] objects) {
        super(context, resource, objects);
        mResourceId = resource;
        this.functions = objects;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
        ViewHolder holder;

        if (convertView == null) {
            view = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(mResourceId, view, true);
            holder = new ViewHolder();
            assert view != null;
            holder.title = view.findViewById(R.id.txtTitle);
            view.setTag(holder);
        } else {
            view = (LinearLayout) convertView;
            holder = (ViewHolder) view.getTag();
        }

        bindView(holder, position);
        // Recycled rows keep the last color set on them, so the background is cleared first;
        // otherwise a previously highlighted row would stay gold after scrolling.
        view.setBackgroundColor(Color.TRANSPARENT);
        if(selectId == position) view.setBackgroundColor(Color.rgb(255, 215, 0));
        return view;
    }

    public void bindView(ViewHolder holder, int position) {
        final Function function = getItem(position);
        holder.title.setText(function.title);
    }

    public static class ViewHolder {
        public TextView title;
        public ImageView image;
    }

    public void setSelected(int id){
        selectId = id;
        // Without this refresh, the old and new rows would keep their colors until they are next
        // redrawn.
        notifyDataSetChanged();     // 刷新
    }

    public int getSelected(){
        return selectId;
    }
}
