/*
 * Shows the cells of a price sheet as list rows and writes each edit straight back into the
 * TableCell objects of the list passed in. Each cell's column_type picks one of three row layouts:
 * a text, number or date input; a choice row that opens a branch popup; or a photo row. Taking a
 * photo is asked of the host through the Handler (what 100, arg1 = row), and the result returns as
 * a TableTakePhotoEvent on EventBus, which is why the constructor registers the adapter. The
 * active*Holder fields remember which row's views a pending popup result or photo result should
 * update. Because rows are recycled, the row index travels in view tags and is read when an event
 * fires.
 */
package com.galdelio.sszq.common.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listeners.TableTouchListener;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.entities.Branch;
import com.galdelio.sszq.common.entities.TableCell;
import com.galdelio.sszq.common.entities.TablePosition;
import com.galdelio.sszq.common.entities.TakePhotoObject;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.eventBus.TableTakePhotoEvent;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.galdelio.sszq.common.preferences.ViewHelper;
import com.galdelio.sszq.common.widgets.BranchPopupWindow;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.crud.DataSupport;

/**
 * 报价单列表适配器。
 */
public class PriceCellAdapter extends BaseAdapter {
    /**
     * 空项。比如：打字项，数字输入项以及时间项。
     */
    private static final int TYPE_BLANK = 0;
    /**
     * 选择项。比如：单选项和多选项。弹出PopupWindow选择。
     */
    private static final int TYPE_CHOICE = 1;
    /**
     * 拍照项。
     */
    private static final int TYPE_PHOTO = 2;

    /**
     * 上下文。
     */
    Context context;
    /**
     * 数据源。
     */
    List<TableCell> cells;
    /**
     * 照片保存位置。
     */
    String photoDir;
    /**
     * Created once from the context and used to inflate the three row layouts.
     */
    private LayoutInflater inflater;
    /**
     * Anchor view; the branch popup is shown at the bottom of this view's window.
     */
    private View parentView;
    /**
     * 只读标识。只读时不可编辑、选择或拍照。
     */
    boolean readOnly;
    /**
     * 输入法管理器。用于隐藏输入法。
     */
    InputMethodManager inputMethodManager;
    /**
     * 记录当前值是否已被修改。
     * <ul>
     * <li>对于打字类型，通过原值与新值比较，来检测是否改变了。</li>
     * <li>对于单选、多选和拍照来说，有选择或拍照时即视为修改。</li>
     * </ul>
     */
    boolean modified;
    /**
     * 当前活动的选择项、空项和拍照项。
     */
    ChoiceHolder activeChoiceHolder;
    BlankHolder activeBlankHolder;
    PhotoHolder activePhotoHolder;
    /**
     * Host handler that receives photo requests from sendPhotoRequest.
     */
    private Handler handler;
    /**
     * Created lazily on the first choice click, then reused and rebound to each clicked cell.
     */
    BranchPopupWindow branchPopup;

    /**
     * A single Toast instance, so repeated date errors replace the shown text instead of queueing
     * new toasts.
     */
    private Toast toast;

    /**
     * 显示Toast。
     *
     * @param text String。要显示的文本。
     */
    public void showToast(String text) {
        // The first call creates the toast. Later calls only swap the text and duration and show
        // it again.
        if (toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }


    /**
     * 更新拍照项对应的照片。
     *
     * @param event TableTakePhotoEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTableTakePhotoEvent(TableTakePhotoEvent event) {
        // Only "getPhoto" events carry a photo result. A null event or any other type is ignored,
        // and an empty key leaves the cells untouched.
        if (event == null || !event.getType().equals("getPhoto")) {
            return;
        }

        String key = event.getKey();
        if (!TextUtils.isEmpty(key)) {
            // The event names the row, so the result reaches the right cell even if its view has
            // been recycled.
            int row = event.getRow();
            List<String> photos = new ArrayList<>();
            photos.add(key);
            // take_photos is replaced by a one-element list, so a cell keeps a single photo key.
            // The TakePhotoObject below is appended to the existing list instead.
            this.cells.get(row).setTake_photos(photos);

            TakePhotoObject takePhotoObject = new TakePhotoObject();
            takePhotoObject.setKey(key);
            // The record is stamped with the application's lastSyncTime.
            takePhotoObject.setTime(SSZQBaseApplication.lastSyncTime);
            this.cells.get(row).getTake_photo_objects().add(takePhotoObject);

            File file = new File(this.photoDir + "/" + key);
            // The preview and the list refresh happen only when the photo file exists under
            // photoDir.
            if (file.exists()) {
                if (activePhotoHolder != null) {
                    Uri uri = Uri.parse("file://" + file.getAbsolutePath());
                    this.activePhotoHolder.photoView.setImageURI(uri);
                }

                this.notifyDataSetChanged();
            }
            // Cleared and marked modified even when the file is missing, so the next photo click
            // starts with no pending holder.
            this.activePhotoHolder = null;
            this.modified = true;
        }
    }


    /**
     * 构造器。
     */
    public PriceCellAdapter(Context context, String photoDir, View parentView, boolean readOnly, Handler handler, List<TableCell> cells) {
        // The cell list is stored by reference, so every edit made through the rows changes the
        // caller's TableCell objects.
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.photoDir = photoDir;
        this.parentView = parentView;
        this.readOnly = readOnly;
        this.handler = handler;
        this.cells = cells;

        // Used by the choice click and by clearFocusState to hide the keyboard of the field being
        // edited.
        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // 注册EventBus。
        EventBus.getDefault().register(this);
    }


    @Override
    public int getCount() {
        // A null list yields zero rows.
        return this.cells != null ? this.cells.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.cells != null ? this.cells.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of TYPE_ constants, because getItemViewType returns only 0, 1 or 2
        // and BaseAdapter needs values below this count.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        TableCell cell = this.cells.get(position);
        // Three input kinds share one layout, and "single" and "multi" share another. Any other
        // column_type throws, so every cell must carry one of the six listed strings.
        switch (cell.getColumn_type()) {
            case "number_blank":
            case "blank":
            case "date_blank":
                return TYPE_BLANK;
            case "single":
            case "multi":
                return TYPE_CHOICE;
            case "photo":
                return TYPE_PHOTO;
            default:
                throw new RuntimeException("wtf?");
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Picks the builder for the row's type. Each builder reuses convertView, which the list
        // only passes for rows of the same view type.
        switch (getItemViewType(position)) {
            case TYPE_BLANK:
                view = getBlankView(position, convertView, parent);
                break;
            case TYPE_CHOICE:
                view = getChoiceView(position, convertView, parent);
                break;
            case TYPE_PHOTO:
                view = getPhotoView(position, convertView, parent);
                break;
            default:
                throw new RuntimeException("wtf?");
        }

        // 设置背景。
        if ((position % 2) == 0) {
            view.setBackgroundResource(android.R.color.white);
        } else {
            view.setBackgroundResource(R.color.bg_light_gray);
        }

        return view;
    }


    /**
     * Builds or reuses an input row, sets the keyboard, hint and length limit for the column type,
     * shows the stored answer, restores focus from the cell's isFocus flag, and saves text changes
     * back into the cell.
     */
    private View getBlankView(int position, View convertView, ViewGroup parent) {
        BlankHolder holder = null;
        TableCell cell = this.cells.get(position);
        if (convertView == null) {
            // New views are inflated only when none is recycled. The listeners below are attached
            // just this once per view.
            convertView = inflater.inflate(R.layout.item_price_cell_blank, parent, false);
            holder = new BlankHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tvCellName);
            holder.inputView = (EditText) convertView.findViewById(R.id.et);
            holder.mustTakeIcon = (ImageView) convertView.findViewById(R.id.ivMustTake);

            // 设置Tag为position。
            holder.inputView.setTag(position);

            // 非只读状态，才向输入框设置触摸事件监听器。
            if (!this.readOnly) {
                // Set up only when editable. The listener reads the row from the input's tag when
                // the touch happens, not the position this view was first built for.
                holder.inputView.setOnTouchListener(new TableTouchListener(holder) {
                    @Override
                    public boolean onHolderTouch(View v, MotionEvent event, Object valueObject) {
                        // 拿到holder。
                        BlankHolder holder = (BlankHolder) valueObject;

                        int action = event.getAction();
                        // Acts only when the finger is lifted.
                        if (action == MotionEvent.ACTION_UP) {
                            // 传递cell的Position。
                            int position = (Integer) holder.inputView.getTag();

                            // 记录该项之前是否已有焦点。
                            boolean wasFocused = cells.get(position).isFocus;

                            // Makes this cell the only one flagged as focused in the model, so a
                            // later getView restores focus to the right row.
                            setFocusedCell(position);

                            // 之前没有焦点时，给此项设置焦点。
                            if (!wasFocused && !holder.inputView.isFocused()) {
                                // Requests focus only if neither the model nor the view had it
                                // already.
                                holder.inputView.requestFocus();
                                holder.inputView.onWindowFocusChanged(true);
                            }

                            // Remembered so that choice and photo clicks can hide this field's
                            // keyboard and clear its focus.
                            activeBlankHolder = holder;
                        }

                        // Returns false so the EditText still handles the touch itself, placing
                        // the cursor and opening the keyboard.
                        return false;
                    }
                });
            }

            convertView.setTag(holder);
        } else {
            holder = (BlankHolder) convertView.getTag();
            // A recycled view is rebound to its new row by updating the tag that the listeners
            // read.
            holder.inputView.setTag(position);
        }

        // 输入类型与回显。
        String value = null;
        // number_blank reads number_answer, uses a decimal number keyboard and allows up to 1000
        // characters. blank works the same way with string_answer and a text keyboard.
        if (cell.getColumn_type().equals("number_blank")) {
            value = cell.getNumber_answer();
            holder.inputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            holder.inputView.setHint(R.string.waiting_input);
            holder.inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        } else if (cell.getColumn_type().equals("blank")) {
            value = cell.getString_answer();
            holder.inputView.setInputType(InputType.TYPE_CLASS_TEXT);
            holder.inputView.setHint(R.string.waiting_input);
            holder.inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        } else if (cell.getColumn_type().equals("date_blank")) {
            // date_blank is also kept in number_answer. It accepts only digits and at most six
            // characters, and shows the date format as a hint.
            value = cell.getNumber_answer();
            holder.inputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            holder.inputView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            holder.inputView.setHint(this.context.getString(R.string.date_format));
            holder.inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        }
        // The cursor is put after the shown text. An empty or null answer clears the field, so a
        // recycled view does not keep the previous row's text.
        if (!TextUtils.isEmpty(value)) {
            holder.inputView.setText(value);
            holder.inputView.setSelection(value.length());
        } else {
            holder.inputView.setText(null);
        }

        // 焦点
        if (cell.isFocus) {
            if (!holder.inputView.isFocused()) {
                holder.inputView.requestFocus();
            }
        } else {
            if (holder.inputView.isFocused()) {
                holder.inputView.clearFocus();
            }
        }

        // 只读状态。
        if (!this.readOnly) {
            // Read-only rows are disabled and shown with gray text.
            holder.inputView.setEnabled(true);
            holder.inputView.setTextColor(ContextCompat.getColor(context, android.R.color.black));
        } else {
            holder.inputView.setEnabled(false);
            holder.inputView.setTextColor(ContextCompat.getColor(context, R.color.text_light_gray));
        }

        // 标题。
        holder.nameView.setText(cell.getColumn_title());
        // 是否必填。
        if (cell.is_required()) {
            // The required marker is shown or hidden on every bind, so it never carries over from
            // a recycled row.
            holder.mustTakeIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mustTakeIcon.setVisibility(View.GONE);
        }

        // 文本变化监听器：保存输入值，对日期输入进行检测，无效时抹去。
        holder.inputView.addTextChangedListener(new BlankTextWatcher(holder) {
            @Override
            public void onBlankChanged(Editable s, BlankHolder holder) {
                // The row is read from the tag when the text changes.
                int position = (int) holder.inputView.getTag();
                TableCell cell = cells.get(position);

                // 检测输入值有没有更改。
                String oldValue = "";
                String newValue = s.toString();
                // A change is detected only when the new text is non-empty. A missing stored
                // answer counts as "". For example, stored "12" becoming "123" sets modified,
                // while clearing the field does not.
                if (!TextUtils.isEmpty(newValue)) {
                    switch (cell.getColumn_type()) {
                        case "number_blank":
                        case "date_blank":
                            oldValue = !TextUtils.isEmpty(cell.getNumber_answer()) ? cell.getNumber_answer() : oldValue;
                            if (!oldValue.equals(newValue)) {
                                modified = true;
                            }

                            break;
                        case "blank":
                            oldValue = !TextUtils.isEmpty(cell.getString_answer()) ? cell.getString_answer() : oldValue;
                            if (!oldValue.equals(newValue)) {
                                modified = true;
                            }

                            break;
                    }
                }

                // 日期格式为六位数字：年(2位)+月(2位)+日(2位)。
                if (cell.getColumn_type().equals("number_blank")) {
                    // Number and text answers are saved on every change, including the empty
                    // string.
                    cell.setNumber_answer(newValue);
                } else if (cell.getColumn_type().equals("blank")) {
                    cell.setString_answer(newValue);
                } else if (cell.getColumn_type().equals("date_blank")) {
                    // A date is checked digit by digit as it grows to six digits, YYMMDD. The
                    // value is saved into number_answer only when all six digits pass, so a
                    // partial date is never stored.
                    String error = null; // 去掉无效字符后的值。
                    // At three digits the single month digit must be 0 or 1. For example, "253"
                    // gives 3 > 1, so the text is cut back to "25".
                    if (newValue.length() == 3) {
                        // 第三个数字不能大于1.
                        int month = Integer.parseInt(newValue.substring(2));
                        if (month > 1) {
                            error = newValue.substring(0, 2);
                        }
                    } else if (newValue.length() == 4) {
                        // 第三、四个数字不能大于12.
                        int month = Integer.parseInt(newValue.substring(2));
                        if (month > 12) {
                            // 月份不能大于12。
                            error = newValue.substring(0, 3);
                        }
                    } else if (newValue.length() == 5) {
                        // 第五个数字不能大于3，二月时不能为3.
                        int day = Integer.parseInt(newValue.substring(4));
                        int month = Integer.parseInt(newValue.substring(2, 4));
                        if ((day > 3) || (month == 2 && day == 3)) {
                            error = newValue.substring(0, 4);
                        }
                    } else if (newValue.length() == 6) {
                        // 最后两个数字不能大于31.
                        int tail = Integer.parseInt(newValue.substring(4));
                        if (tail > 31) {
                            // 日不能大于31。
                            error = newValue.substring(0, 5);
                        } else {
                            // 保存该值。
                            cell.setNumber_answer(String.valueOf(newValue));
                        }
                    } else if (newValue.length() > 6) {
                        // 只保留前6位。
                        newValue = newValue.substring(0, 6);
                        holder.inputView.setText(newValue);
                        // 设置选择区域到最后。
                        holder.inputView.setSelection(newValue.length());
                        return;
                    }

                    // Writing the cut-back text runs this watcher again with the shorter string,
                    // which is checked in turn. The toast tells the user why the digit was
                    // removed.
                    if (error != null) {
                        // 有错误。
                        holder.inputView.setText(error);
                        // 设置选择区域到最后。
                        holder.inputView.setSelection(error.length());
                        showToast(context.getString(R.string.pls_input_right_date_format));
                    }
                }
            }
        });

        return convertView;
    }


    /**
     * Builds or reuses a choice row that shows the selected branch values and, when editable,
     * opens the branch popup on click.
     */
    private View getChoiceView(final int position, View convertView, ViewGroup parent) {
        ChoiceHolder holder = null;
        TableCell cell = this.cells.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_price_cell_choice, parent, false);
            holder = new ChoiceHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tvCellName);
            holder.choiceView = (TextView) convertView.findViewById(R.id.tvChoice);
            holder.mustTakeIcon = (ImageView) convertView.findViewById(R.id.ivMustTake);

            // 设置Tag为position。
            holder.choiceView.setTag(position);

            // 非只读状态，才设置单击监听器。
            if (!this.readOnly) {
                // 设置单击监听器。
                holder.choiceView.setOnClickListener(new ChoiceClickListener(holder) {
                    // Hides the keyboard of the last edited field, clears focus, records this
                    // holder as the one the popup result updates, and opens the popup for the row
                    // in the tag.
                    @Override
                    public void onChoiceClick(View v, ChoiceHolder holder) {
                        // 如果有活动的EditText，则隐藏键盘。
                        if (inputMethodManager.isActive() && activeBlankHolder != null) {
                            inputMethodManager.hideSoftInputFromWindow(activeBlankHolder.inputView.getWindowToken(), 0);
                        }

                        // 清空所有条目的焦点。
                        clearFocusState();

                        // 设置活动的Holder。
                        activeChoiceHolder = holder;

                        int position = (int) holder.choiceView.getTag();

                        showBranchPopup(position);
                    }
                });
            }

            convertView.setTag(holder);
        } else {
            holder = (ChoiceHolder) convertView.getTag();
            holder.choiceView.setTag(position);
        }

        // 选择项回显。
        String value = null;
        // A single-choice row shows the first selected branch. A multi-choice row joins every
        // selected branch with commas: selected "A" and "C" give "A,C".
        if (cell.getColumn_type().equals("single")) {
            for (Branch branch : cell.getBranches()) {
                if (branch.isSelected()) {
                    value = branch.getDisplay_value();
                    break;
                }
            }
        } else {
            StringBuilder sb = new StringBuilder();
            for (Branch branch : cell.getBranches()) {
                if (branch.isSelected()) {
                    sb.append(branch.getDisplay_value() + ",");
                }
            }
            // Removes the trailing comma. With nothing selected the builder stays empty and value
            // stays null.
            if (sb.length() > 0) {
                // 删除最后一个逗号。
                sb.deleteCharAt(sb.length() - 1);
                value = sb.toString();
            }
        }
        // With nothing selected the text is cleared, so a recycled view does not show another
        // row's choice.
        if (!TextUtils.isEmpty(value)) {
            holder.choiceView.setText(value);
        } else {
            holder.choiceView.setText(null);
        }

        // 只读状态。
        if (!this.readOnly) {
            holder.choiceView.setEnabled(true);
            holder.choiceView.setTextColor(ContextCompat.getColor(context, android.R.color.black));
        } else {
            holder.choiceView.setEnabled(false);
            holder.choiceView.setTextColor(ContextCompat.getColor(context, R.color.text_light_gray));
        }

        // 标题。
        holder.nameView.setText(cell.getColumn_title());
        // 是否必填。
        if (cell.is_required()) {
            holder.mustTakeIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mustTakeIcon.setVisibility(View.GONE);
        }

        return convertView;
    }


    /**
     * Builds or reuses a photo row that shows a preview or a placeholder. A click views the
     * existing photo or asks the host to take one.
     */
    private View getPhotoView(final int position, View convertView, ViewGroup parent) {
        PhotoHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_price_cell_photo, parent, false);
            holder = new PhotoHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tvCellName);
            holder.photoView = (SimpleDraweeView) convertView.findViewById(R.id.sdView);
            holder.mustTakeIcon = (ImageView) convertView.findViewById(R.id.ivMustTake);
            holder.placeholderIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
            holder.takePhotoLayout = (RelativeLayout) convertView.findViewById(R.id.rlTakePhoto);

            // 设置Tag为position。
            holder.takePhotoLayout.setTag(position);

            // 设置单击监听器。
            holder.takePhotoLayout.setOnClickListener(new PhotoClickListener(holder) {
                // Attached even when read-only, so photos can still be viewed. Read-only mode only
                // blocks taking and deleting.
                @Override
                public void onPhotoClick(View v, PhotoHolder holder) {
                    // 清空所有条目的焦点。
                    clearFocusState();

                    // 设置活动的Holder。
                    activePhotoHolder = holder;

                    // 读取该项已拍的照片。
                    int position = (int) holder.takePhotoLayout.getTag();
                    TableCell cell = cells.get(position);
                    final String photo_key;
                    // Only the first key in take_photos is used to decide between viewing and
                    // taking a photo.
                    if (cell.getTake_photos() != null && cell.getTake_photos().size() > 0) {
                        photo_key = cell.getTake_photos().get(0);
                    } else {
                        photo_key = null;
                    }
                    // 如果有图片，则查看其详情，如果没有，则请求拍照。
                    if (!TextUtils.isEmpty(photo_key)) {
                        final int index = position;
                        Handler handler = null;
                        if (!readOnly) {
                            handler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    // On what == 0, the LitePal UploadFile rows with this file_key
                                    // are deleted, the local file is removed, and the cell's photo
                                    // lists are cleared.
                                    if (msg.what == 0) {
                                        // 删除文件。
                                        DataSupport.deleteAll(UploadFile.class, "file_key = ?", photo_key);
                                        // 删除拍照。
                                        File file = new File(photoDir + "/" + photo_key);
                                        if (file.exists()) {
                                            file.delete();
                                        }

                                        // 设置图片为空。
                                        cells.get(index).getTake_photos().clear();
                                        // The first TakePhotoObject's database record is deleted
                                        // before the list is cleared.
                                        TakePhotoObject takePhotoObject = cells.get(index).getTake_photo_objects().get(0);
                                        takePhotoObject.delete();
                                        cells.get(index).getTake_photo_objects().clear();

                                        // 设置拍照图片。
                                        Uri uri = new Uri.Builder()
                                                .scheme("res")
                                                .path(String.valueOf(R.drawable.bt_table_take_photo))
                                                .build();
                                        // The preview is reset to the take-photo drawable through
                                        // a res: URI built from the resource id. The holder is
                                        // then released and the sheet marked modified.
                                        activePhotoHolder.photoView.setImageURI(uri);
                                        activePhotoHolder = null;
                                        modified = true;
                                    }
                                }
                            };
                        }

                        // Without a photo, an editable row instead asks the host to take one for
                        // this row.
                        DialogUtils.showFullScreenImage(context, photoDir, photo_key, handler);
                    } else if (!readOnly) {
                        // 非只读模式下，请求拍照。
                        sendPhotoRequest(position);
                    }
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (PhotoHolder) convertView.getTag();
            // A recycled view is rebound to its new row through the tag the click listener reads.
            holder.takePhotoLayout.setTag(position);
        }

        // 加载照片和文字。
        TableCell cell = this.cells.get(position);

        String key;
        // The preview is driven by take_photo_objects, not by take_photos, which the click handler
        // checks.
        if (cell.getTake_photo_objects() != null && cell.getTake_photo_objects().size() > 0) {
            key = cell.getTake_photo_objects().get(0).getKey();
        } else {
            key = null;
        }
        if (!TextUtils.isEmpty(key)) {
            File file = new File(this.photoDir + "/" + key);
            Uri uri;
            // A local file in photoDir is preferred. Otherwise the image is loaded from the URL
            // that ImageUrls builds from the key.
            if (file.exists()) {
                uri = Uri.parse("file://" + file.getAbsolutePath());
            } else {
                uri = Uri.parse(ImageUrls.getResizedUrl(key, 100));
            }
            ViewHelper.loadImage(holder.photoView, uri);

            // The placeholder icon and the photo view swap visibility. The photo view becomes
            // INVISIBLE rather than GONE.
            holder.photoView.setVisibility(View.VISIBLE);
            holder.placeholderIcon.setVisibility(View.GONE);
        } else {
            holder.photoView.setVisibility(View.INVISIBLE);
            holder.placeholderIcon.setVisibility(View.VISIBLE);
        }

        // 标题。
        holder.nameView.setText(cell.getColumn_title());
        // 是否必填。
        if (cell.is_required()) {
            holder.mustTakeIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mustTakeIcon.setVisibility(View.GONE);
        }

        return convertView;
    }


    /**
     * 返回是否改变。
     * <p/>
     * 该标识指示是否有数据改变：即选择或者拍照之一发生过，或者原值和新值不一样。
     *
     * @return boolean.
     */
    public boolean isModified() {
        // Set by typing a different non-empty value, by a selection in the popup, by a new photo
        // result, or by deleting a photo.
        return modified;
    }

    /**
     * 设置是否已改变。
     *
     * @param modified boolean.
     */
    public void setModified(boolean modified) {
        // Resetting the flag to false lets later edits be detected again.
        this.modified = modified;
    }


    /**
     * 设置焦点条目。其余条目的焦点标识都设为false。
     *
     * @param position 条目所在行。
     */
    private void setFocusedCell(int position) {
        // Clears every cell's flag first, so at most one cell is flagged afterwards. The position
        // must be a valid index into the list.
        for (TableCell cell : this.cells) {
            cell.isFocus = false;
        }

        cells.get(position).isFocus = true;
    }

    /**
     * 清除活动的空项和选择项的焦点，并隐藏键盘。
     */
    final void clearFocusState() {
        // 如果有正在编辑的Blank项。
        if (this.inputMethodManager.isActive() && activeBlankHolder != null) {
            // 隐藏键盘。
            this.inputMethodManager.hideSoftInputFromWindow(this.activeBlankHolder.inputView.getWindowToken(), 0);
        }

        // Clears both the view's focus and the model flag. Otherwise the next getView would
        // request focus for that row again.
        if (this.activeBlankHolder != null) {
            // 清空Blank项的焦点。
            this.activeBlankHolder.inputView.clearFocus();
            int position = (int) this.activeBlankHolder.inputView.getTag();
            this.cells.get(position).isFocus = false;
        }

        // Does the same for the last clicked choice row, using the row stored in its tag.
        if (this.activeChoiceHolder != null) {
            this.activeChoiceHolder.choiceView.clearFocus();
            int position = (int) this.activeChoiceHolder.choiceView.getTag();
            this.cells.get(position).isFocus = false;
        }
    }

    /**
     * 向activity发送拍照请求。
     *
     * @param position int.
     */
    final void sendPhotoRequest(int position) {
        // 通过Handler请求拍照。
        Message msg = this.handler.obtainMessage();
        // what 100 with the row in arg1 is the message the host handler must act on to start
        // taking a photo.
        msg.what = 100;
        msg.arg1 = position;
        this.handler.sendMessage(msg);
    }


    /**
     * 显示PopupWindow.
     *
     * @param position int.
     */
    final void showBranchPopup(final int position) {
        // The popup, its result handler and its dismiss listener are created only once. Every call
        // then rebinds the popup to the clicked cell.
        if (this.branchPopup == null) {
            this.branchPopup = new BranchPopupWindow(this.context, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // A what 999 result carries the row in arg1 and the new branch list in obj.
                    // The cell's branch list is refilled in place, so it keeps the same list
                    // instance.
                    if (msg.what == 999) {
                        int position = msg.arg1;
                        List<Branch> newBranches = (List<Branch>) msg.obj;
                        // 替换旧值。
                        cells.get(position).getBranches().clear();
                        cells.get(position).getBranches().addAll(newBranches);

                        // 显示结果。
                        TableCell cell = cells.get(position);
                        // 更改结果字串，未选不显示。
                        if (cell.getColumn_type().equals("single")) {
                            // For single choice, modified is set and the text updated only when
                            // some branch is selected. With none selected, the old text stays.
                            for (Branch branch : cell.getBranches()) {
                                if (branch.isSelected()) {
                                    modified = true;
                                    activeChoiceHolder.choiceView.setText(branch.getDisplay_value());
                                    break;
                                }
                            }
                        } else {
                            // For multi choice, the text is always replaced, and becomes empty
                            // when nothing is selected. modified is set if any branch is selected,
                            // even if the selection has not changed.
                            StringBuilder sb = new StringBuilder();
                            for (Branch branch : cell.getBranches()) {
                                if (branch.isSelected()) {
                                    modified = true;
                                    sb.append(branch.getDisplay_value() + ",");
                                }
                            }
                            if (sb.length() > 0) {
                                sb.deleteCharAt(sb.length() - 1);
                            }
                            activeChoiceHolder.choiceView.setText(sb.toString());
                        }

                        // Released so that later dismissals and results do not update this row.
                        activeChoiceHolder = null;
                    }
                }
            });
            // On dismissal, the row highlighted below gets its transparent background back, if a
            // holder is still active.
            this.branchPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // 让已经选择的Table项背景恢复为透明。
                    if (activeChoiceHolder != null) {
                        activeChoiceHolder.choiceView.setBackgroundResource(R.color.transparent);
                    }
                }
            });
        }

        TableCell cell = this.cells.get(position);
        TablePosition tablePosition = new TablePosition();
        tablePosition.setRow(position);
        // The column is always 1 here. The row is the list position.
        tablePosition.setColumn(1);
        this.branchPopup.bind(cell, tablePosition);

        // Shown at the bottom center of parentView's window, with no offset.
        this.branchPopup.showAtLocation(this.parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // 更改点击的条目背景。
        if (this.activeChoiceHolder != null) {
            // Highlights the clicked row while the popup is open.
            this.activeChoiceHolder.choiceView.setBackgroundResource(R.color.click_white);
        }
    }


    /**
     * Caches a photo row's child views, stored as the row view's tag and reused when the view is
     * recycled.
     */
    class PhotoHolder {
        TextView nameView;
        SimpleDraweeView photoView;
        ImageView mustTakeIcon;
        ImageView placeholderIcon;
        RelativeLayout takePhotoLayout;

        private PhotoHolder() {
        }
    }

    /**
     * Binds a holder when the listener is created, so the callback gets the holder of the view it
     * belongs to. The row itself is read from that holder's tag.
     */
    abstract class PhotoClickListener implements View.OnClickListener {
        private PhotoHolder holder;

        public PhotoClickListener(PhotoHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            onPhotoClick(v, holder);
        }

        public abstract void onPhotoClick(View view, PhotoHolder holder);
    }


    /**
     * Caches a choice row's child views, stored as the row view's tag.
     */
    class ChoiceHolder {
        TextView nameView;
        TextView choiceView;
        ImageView mustTakeIcon;

        private ChoiceHolder() {
        }
    }

    /**
     * Gives the click callback the holder that was bound when the listener was created.
     */
    abstract class ChoiceClickListener implements View.OnClickListener {
        private ChoiceHolder holder;

        public ChoiceClickListener(ChoiceHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            onChoiceClick(v, this.holder);
        }

        public abstract void onChoiceClick(View view, ChoiceHolder holder);
    }


    /**
     * Caches an input row's child views. Its inputView's tag holds the current row.
     */
    class BlankHolder {
        TextView nameView;
        EditText inputView;
        ImageView mustTakeIcon;

        private BlankHolder() {
        }
    }

    /**
     * Passes only afterTextChanged on to onBlankChanged, together with the bound holder. The other
     * two callbacks do nothing.
     */
    abstract class BlankTextWatcher implements TextWatcher {
        private BlankHolder holder;

        public BlankTextWatcher(BlankHolder holder) {
            this.holder = holder;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            onBlankChanged(s, this.holder);
        }

        public abstract void onBlankChanged(Editable s, BlankHolder holder);
    }

}
