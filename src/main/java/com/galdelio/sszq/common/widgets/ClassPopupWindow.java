package com.galdelio.sszq.common.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galdelio.common.util.ScreenUtil;
import com.galdelio.sszq.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down list of class names, headed by "all". A tap sends the chosen name (or the "all"
 * string) as the message's obj and closes the list.
 */
public class ClassPopupWindow extends PopupWindow {

    private Context context;
    private ListView classList;
    private ArrayAdapter<String> classAdapter;
    private List<String> names = new ArrayList<>();

    public ClassPopupWindow(Context context, final Handler handler) {
        this.context = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_class, null);
        classList = (ListView) contentView.findViewById(R.id.lvClass);
        classAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        classList.setAdapter(classAdapter);
        classList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Message msg = handler.obtainMessage();
                msg.obj = names.get(position);
                handler.sendMessage(msg);
                dismiss();
            }
        });

        setContentView(contentView);
        setWidth(ScreenUtil.getScreenWidth(context));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /**
     * Lists the names after "all"; with counts, each name shows its count, e.g. "水(3)".
     */
    public void setData(List<String> classNames, List<Integer> counts) {
        names.clear();
        names.add(context.getString(R.string.all));
        names.addAll(classNames);

        classAdapter.clear();
        classAdapter.add(names.get(0));
        for (int i = 0; i < classNames.size(); i++) {
            classAdapter.add(counts != null ? classNames.get(i) + "(" + counts.get(i) + ")" : classNames.get(i));
        }
        classAdapter.notifyDataSetChanged();
    }

    /**
     * Fits the list to the screen width again, e.g. after a rotation.
     */
    public void refresh() {
        setWidth(ScreenUtil.getScreenWidth(context));
        if (isShowing()) {
            update(ScreenUtil.getScreenWidth(context), getHeight());
        }
    }
}
