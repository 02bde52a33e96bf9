package com.galdelio.sszq.common.adapters;

import android.app.Activity;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listeners.TableTouchListener;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.entities.Branch;
import com.galdelio.sszq.common.entities.ColumnDefine;
import com.galdelio.sszq.common.entities.TableCell;
import com.galdelio.sszq.common.entities.TablePosition;
import com.galdelio.sszq.common.entities.TableRow;
import com.galdelio.sszq.common.entities.TakePhotoObject;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.eventBus.TableTakePhotoEvent;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.galdelio.sszq.common.widgets.BranchPopupWindow;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.crud.DataSupport;

public class TableAdapter extends BaseTableAdapter {
  /**
   * Rows shared with the caller; cells are looked up by index, so each row needs a cell for every
   * data column, and all edits are written straight into these objects.
   */
  List<TableRow> rows;
  /**
   * When true, text and choice cells get no listeners and switches are disabled, but photo cells
   * still open existing pictures in the viewer, without a delete option.
   */
  boolean readOnly;

  Activity activity;
  private LayoutInflater inflater;
  /**
   * Column descriptors indexed by table column plus one: entry 0 titles the row-name column, entry
   * 1 the switch column and entry c+1 data column c; getColumnCount relies on this by returning
   * the size minus one.
   */
  private List<ColumnDefine> columnDefines;
  /**
   * Stamped, together with serverQuestionId, onto each TakePhotoObject created when a photo result
   * arrives.
   */
  private String serverActivityId;
  private String serverQuestionId;

  /**
   * Host handler that receives what=100 messages from requestTakePhoto, carrying the row in arg1
   * and the cell column in arg2.
   */
  private Handler handler;
  /**
   * Last view built for each table position, keyed as "row,column" with the unshifted table
   * column; updateRowEnabled scans it to restyle one row without a full redraw.
   */
  private HashMap<String, View> viewCache;

  /**
   * Local folder where photo keys are looked up as file names; when the file is missing, the image
   * is loaded from a resized remote URL instead.
   */
  String photoDirectory;

  /**
   * Created lazily on the first choice click and reused for every later one.
   */
  BranchPopupWindow choicePopup;

  // 跟踪当前是那个选择框
  TextHolder choiceHolder;
  /**
   * Holder of the photo cell last clicked; the photo event or the delete handler updates its image
   * and then sets this back to null.
   */
  PhotoHolder pendingPhotoHolder;

  // 表格中某个空获得了焦点
  EditHolder focusedEditHolder;

  /**
   * Used to hide the soft keyboard before a choice, switch or photo action takes focus away from a
   * text cell.
   */
  InputMethodManager inputMethodManager;

  /**
   * Runs on the main thread for each posted TableTakePhotoEvent; only type "getPhoto" with a
   * nonempty key is handled, and the event's row and column are used directly as row and cell
   * indices, the same pair requestTakePhoto sends.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onTableTakePhotoEvent(TableTakePhotoEvent tableTakePhotoEvent) {
    if (tableTakePhotoEvent != null && tableTakePhotoEvent.getType().equals("getPhoto")) {
      String key = tableTakePhotoEvent.getKey();
      if (!TextUtils.isEmpty(key)) {
        int row = tableTakePhotoEvent.getRow();
        int column = tableTakePhotoEvent.getColumn();

        // Replaces any earlier photo, so the cell holds one key and one matching TakePhotoObject.
        List<String> keys = new ArrayList<>();
        keys.add(key);
        rows.get(row).getCells().get(column).setTake_photos(keys);

        List<TakePhotoObject> objects = new ArrayList<>();
        TakePhotoObject to = new TakePhotoObject();
        to.setServerActivityId(serverActivityId);
        to.setServerQuestionId(serverQuestionId);
        to.setKey(key);
        // The object records the ids this adapter was built with and the application's last sync
        // time.
        to.setTime(SSZQBaseApplication.lastSyncTime);
        objects.add(to);

        rows.get(row).getCells().get(column).setTake_photo_objects(objects);
        // Runs before the file check, so the row counts as answered even when the file is not on
        // disk yet.
        refreshRowAnswerState(row);

        // 显示照片
        File photoFile = new File(photoDirectory + "/" + key);
        // Only a file already present in photoDirectory is drawn here; otherwise the cell keeps
        // its old image until it is next rebuilt.
        if (photoFile.exists()) {
          if (pendingPhotoHolder != null) {
            Uri uri = Uri.parse("file://" + photoFile.getAbsolutePath());
            pendingPhotoHolder.photoView.setImageURI(uri);
          }
          notifyDataSetChanged();
        }
        // Cleared whenever a key was handled, so a later event without a new click finds null and
        // skips drawing.
        pendingPhotoHolder = null;
      }
    }
  }

  /**
   * Registration with the default EventBus at the end is the only path by which photo results
   * reach this adapter.
   */
  public TableAdapter(Activity activity, String serverActivityId, String serverQuestionId,
                      String photoDirectory, List<ColumnDefine> columnDefines,
                      List<TableRow> rows, boolean readOnly, Handler handler) {
    this.activity = activity;
    this.serverActivityId = serverActivityId;
    this.serverQuestionId = serverQuestionId;

    this.photoDirectory = photoDirectory;
    this.rows = rows;
    this.columnDefines = columnDefines;
    this.readOnly = readOnly;
    this.handler = handler;
    inflater = LayoutInflater.from(activity);
    viewCache = new HashMap<>();

    inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    EventBus.getDefault().register(this);
  }

  public List<TableRow> getRows() {
    return rows;
  }

  /**
   * Swaps the data list and redraws; positions already stored in holder tags are read against the
   * new list from then on.
   */
  public void setRows(List<TableRow> rows) {
    this.rows = rows;
    notifyDataSetChanged();
  }

  @Override
  public int getRowCount() {
    return rows.size();
  }

  /**
   * One less than the descriptors because entry 0 belongs to the row-name column at index -1.
   */
  @Override
  public int getColumnCount() {
    return columnDefines.size() - 1;
  }

  /**
   * Builds a cell for table coordinates where row -1 is the title row and column -1 the name
   * column; for the switch and data types the TablePosition column is moved down by one, so table
   * column 1 maps to cell 0 and the switch column to -1.
   */
  @Override
  public View getView(int row, int column, View convertView, ViewGroup viewGroup) {

    TablePosition tablePosition = new TablePosition();
    tablePosition.setRow(row);
    tablePosition.setColumn(column);

    int viewType = getItemViewType(row, column);

    View view = null;
    switch (viewType) {
      case 0:
        view = buildRowHeaderView(tablePosition, convertView, viewGroup);
        break;
      case 1:
        view = buildColumnHeaderView(tablePosition, convertView, viewGroup);
        break;
      case 2:
        tablePosition.setColumn(column - 1);
        view = buildJudgeView(tablePosition, convertView, viewGroup);
        break;
      case 3:
        tablePosition.setColumn(column - 1);
        view = buildBlankView(tablePosition, convertView, viewGroup);
        break;
      case 4:
        tablePosition.setColumn(column - 1);
        view = buildChoiceView(tablePosition, convertView, viewGroup);
        break;
      case 5:
        tablePosition.setColumn(column - 1);
        view = buildTakePhotoView(tablePosition, convertView, viewGroup);
        break;
      case 6:
        tablePosition.setColumn(column - 1);
        view = buildBooleanView(tablePosition, convertView, viewGroup);
        break;
      default:
        throw new RuntimeException("error,type is not find");
    }

    // 隔行变色
    if ((row % 2) == 0) {
      view.setBackgroundResource(R.color.bg_light_gray);
    } else {
      view.setBackgroundResource(android.R.color.white);
    }

    // The key uses the unshifted column, so "3,0" is the switch of row 3 and "3,1" its first cell.
    viewCache.put("" + row + "," + column, view);
    return view;
  }

  /**
   * Restyles every cached view of one row after its switch changes, matching the part before the
   * comma; for "-1,2" that part is "-1". Text fields and choice labels change colour and enabled
   * state, photo cells reload their photo or placeholder, and switches are toggled except the row
   * switch itself.
   */
  private void updateRowEnabled(int row, boolean enabled) {
    Iterator<Map.Entry<String, View>> iterator = viewCache.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, View> entry = iterator.next();
      String key = entry.getKey();
      String rowName = key.split(",")[0];
      if (rowName.equals("" + row)) {
        View view = entry.getValue();
        Object holder = view.getTag();
        if (holder instanceof EditHolder) { // 填空输入框
          EditHolder eh = (EditHolder) holder;
          if (enabled) {
            eh.editText.setEnabled(true);
            eh.editText.setTextColor(ContextCompat.getColor(activity, android.R.color.black));
          } else {
            eh.editText.setEnabled(false);
            eh.editText.setTextColor(ContextCompat.getColor(activity, R.color.text_light_gray));
          }
        } else if (holder instanceof TextHolder) { // 选择或者单选
          TextHolder th = (TextHolder) holder;
          if (enabled) {
            th.textView.setEnabled(true);
            th.textView.setTextColor(ContextCompat.getColor(activity, android.R.color.black));
          } else {
            th.textView.setEnabled(false);
            th.textView.setTextColor(ContextCompat.getColor(activity, R.color.text_light_gray));
          }
        } else if (holder instanceof PhotoHolder) { // 拍照
          PhotoHolder ph = (PhotoHolder) holder;

          // The photo tag holds the shifted column, so it indexes getCells directly.
          TablePosition tp = (TablePosition) ph.photoView.getTag();
          TableCell cell = rows.get(tp.getRow()).getCells().get(tp.getColumn());

          String fileName = null;
          if (cell.getTake_photos() != null && cell.getTake_photos().size() > 0) {
            fileName = cell.getTake_photos().get(0);
          }
          if (!TextUtils.isEmpty(fileName)) {
            Uri uri = null;
            File file = new File(photoDirectory + "/" + cell.getTake_photos().get(0));
            if (file.exists()) {
              uri = Uri.parse("file://" + file.getAbsolutePath());
            } else {
              // Without a local copy, getResizedUrl builds the address from the key and 100.
              uri = Uri.parse(ImageUrls.getResizedUrl(cell.getTake_photos().get(0), 100));
            }
            ph.photoView.setImageURI(uri);
          } else {
            if (enabled) {
              Uri uri = new Uri.Builder().scheme("res")
                .path(String.valueOf(R.drawable.bt_table_take_photo))
                .build();
              ph.photoView.setImageURI(uri);
            } else {
              Uri uri = new Uri.Builder().scheme("res")
                .path(String.valueOf(R.drawable.bt_table_take_photo_disable))
                .build();
              ph.photoView.setImageURI(uri);
            }
          }
          if (enabled) {
            ph.photoView.setEnabled(true);
          } else {
            ph.photoView.setEnabled(false);
          }
        } else if (holder instanceof SwitchHolder) {
          SwitchHolder sh = (SwitchHolder) holder;

          // Adding one turns the stored cell column back into a table column; the row switch is
          // stored with -1, gives 0 and view type 2, and is skipped so the row can still be
          // switched back on.
          TablePosition tp = (TablePosition) sh.switchButton.getTag();
          int viewType = getItemViewType(tp.getRow(), tp.getColumn() + 1);
          if (viewType != 2) {
            if (enabled) {
              sh.switchButton.setEnabled(true);
            } else {
              sh.switchButton.setEnabled(false);
            }
          }
        }
      }
    }
  }

  /**
   * Used for the title row (row -1); draws descriptor column+1 as the title, with "/unit" appended
   * when a number unit is set, e.g. title Weight with unit kg gives "Weight/kg".
   */
  private View buildRowHeaderView(TablePosition tablePosition, View convertView, ViewGroup viewGroup) {
    TextHolder holder;

    View view;
    if (convertView == null) {
      view = inflater.inflate(R.layout.item_table_row_header, viewGroup, false);

      holder = new TextHolder();
      holder.textView = (TextView) view.findViewById(R.id.tvRowHeader);
      view.setTag(holder);
    } else {
      view = convertView;
      holder = (TextHolder) convertView.getTag();
    }

    // Only the corner cell at column -1 shows the right divider line.
    if (tablePosition.getColumn() == -1) {
      view.findViewById(R.id.ivRightLine).setVisibility(View.VISIBLE);
    } else {
      view.findViewById(R.id.ivRightLine).setVisibility(View.GONE);
    }

    ColumnDefine columnDefine = columnDefines.get(tablePosition.getColumn() + 1);
    if (!TextUtils.isEmpty(columnDefine.getNumber_unit())) {
      holder.textView.setText(columnDefine.getColumn_title() + "/" + columnDefine.getNumber_unit());
    } else {
      holder.textView.setText(columnDefine.getColumn_title());
    }
    return view;
  }

  /**
   * Used for the name column (column -1); draws the row's first name, black when the row applies
   * and mid gray when its switch is off.
   */
  private View buildColumnHeaderView(TablePosition tablePosition, View convertView, ViewGroup viewGroup) {
    TableRow tr = rows.get(tablePosition.getRow());
    TextHolder holder;

    View view;
    if (convertView == null) {
      view = inflater.inflate(R.layout.item_table_column_header, viewGroup, false);

      holder = new TextHolder();
      holder.textView = (TextView) view.findViewById(R.id.tvRowHeader);
      view.setTag(holder);
    } else {
      view = convertView;
      holder = (TextHolder) convertView.getTag();
    }
    if (tr.is_exist()) {
      holder.textView.setTextColor(ContextCompat.getColor(activity, android.R.color.black));
    } else {
      holder.textView.setTextColor(ContextCompat.getColor(activity, R.color.text_middle_gray));
    }
    holder.textView.setText(tr.getFirst_name());
    return view;
  }

  /**
   * Builds the column-0 switch that says whether the row applies; its TablePosition carries column
   * -1.
   */
  private View buildJudgeView(TablePosition tablePosition, View convertView, ViewGroup viewGroup) {
    View view;
    TableRow tr = rows.get(tablePosition.getRow());

    SwitchHolder holder;
    if (convertView == null) {
      view = inflater.inflate(R.layout.item_table_column_judge, viewGroup, false);

      holder = new SwitchHolder();
      holder.switchButton = (SwitchButton) view.findViewById(R.id.switchButton);
      // Enabled state is set only when the view is first inflated; readOnly is never changed after
      // construction, so recycled switches keep it.
      if (readOnly) {
        holder.switchButton.setEnabled(false);
      } else {
        holder.switchButton.setEnabled(true);
      }

      view.setTag(holder);
      holder.switchButton.setTag(tablePosition);
    } else {
      view = convertView;
      holder = (SwitchHolder) convertView.getTag();
      holder.switchButton.setTag(tablePosition);
    }

    // A new listener is attached on each bind, replacing the one from the view's previous
    // position. Turning the switch off sets is_exist false, greys out the row's cached views and
    // makes the row count as answered.
    SwitchListener switchListener = new SwitchListener(holder) {
      @Override
      public void onSwitch(CompoundButton compoundButton, boolean b, SwitchHolder holder) {
        clearFocusState();

        TablePosition tp = (TablePosition) holder.switchButton.getTag();
        rows.get(tp.getRow()).setIs_exist(b);
        updateRowEnabled(tp.getRow(), b);
        refreshRowAnswerState(tp.getRow());
      }
    };
    holder.switchButton.setOnCheckedChangeListener(switchListener);

    // setChecked is called only when the switch differs from the row; when a recycled switch does
    // flip, the listener just attached fires and writes the row's own value back, also running the
    // row refresh.
    if (tr.is_exist()) {
      if (!holder.switchButton.isChecked()) {
        holder.switchButton.setChecked(true);
      }
    } else {
      if (holder.switchButton.isChecked()) {
        holder.switchButton.setChecked(false);
      }
    }
    return view;
  }

  // 填空
  private View buildBlankView(TablePosition tablePosition, View convertView, ViewGroup viewGroup) {
    // Shared by number, text and date cells; the cell decides the input type, hint and length
    // limit on every bind, while the listeners are attached once on inflate and find their cell
    // through the EditText tag.
    TableCell cell = rows.get(tablePosition.getRow()).getCells().get(tablePosition.getColumn());

    EditHolder holder;
    View view;
    if (convertView == null) {
      view = inflater.inflate(R.layout.item_table_blank, viewGroup, false);

      holder = new EditHolder();
      holder.editText = (EditText) view.findViewById(R.id.etAnswer);
      holder.editText.setTag(tablePosition);

      // In read-only mode the field gets no touch or text listeners, so nothing is written back.
      if (!readOnly) {
        TableTouchListener tableTouchListener = new TableTouchListener(holder) {
          @Override
          public boolean onHolderTouch(View v, MotionEvent event, Object object) {
            EditHolder holder = (EditHolder) object;
            // On release the tapped cell becomes the single focused cell; focus is requested only
            // if the cell was not already marked and the field is not focused.
            if (event.getAction() == MotionEvent.ACTION_UP) {
              TablePosition tp = (TablePosition) holder.editText.getTag();
              TableCell cell = rows.get(tp.getRow()).getCells().get(tp.getColumn());
              boolean isFocus = cell.isFocus;

              markFocusedCell(tp);

              // 如果没有获取到焦点，把焦点抢过来
              if (!isFocus) {
                if (!holder.editText.isFocused()) {
                  holder.editText.requestFocus();
                  holder.editText.onWindowFocusChanged(true);
                }
              }
              // Remembered so clearFocusState and the choice click can hide the keyboard from this
              // field's window.
              focusedEditHolder = holder;

            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
              // 设置光标位置，否则输入会有问题
              Editable editable = holder.editText.getText();
              int length = editable.length();
              holder.editText.setSelection(length);
            }
            // Returning false lets the EditText handle the touch itself, so cursor placement and
            // the keyboard still work.
            return false;
          }
        };

        holder.editText.setOnTouchListener(tableTouchListener);

        // Runs after every change, including programmatic setText calls from binding and from the
        // date checks below.
        TextWatcherAdapter textWatcherAdapter = new TextWatcherAdapter(holder) {
          @Override
          public void onTextEdited(Editable editable, EditHolder holder) {
            String txt = editable.toString();
            TablePosition tp = (TablePosition) holder.editText.getTag();
            TableCell cell = rows.get(tp.getRow()).getCells().get(tp.getColumn());

            if (cell.getColumn_type().equals("number_blank")) {
              cell.setNumber_answer(String.valueOf(editable.toString()));
            } else if (cell.getColumn_type().equals("blank")) {
              cell.setString_answer(String.valueOf(editable.toString()));
            } else if (cell.getColumn_type().equals("date_blank")) {
              // Date cells take digits in the pattern YYMMDD, checked as each digit arrives; an
              // invalid digit resets the text to the valid prefix and shows a toast.
              String overStr = null;
              // The third digit is the tens of the month, so only 0 or 1 passes: "245" becomes
              // "24".
              if (txt.length() == 3) {
                // 第3位
                int month = Integer.parseInt(txt.substring(2));
                if (month > 1) {
                  // 前面2位
                  overStr = txt.substring(0, 2);
                }
              } else if (txt.length() == 4) {
                // 第4位
                int month = Integer.parseInt(txt.substring(2));
                // Two month digits above 12 are cut back: "2413" becomes "241".
                if (month > 12) {
                  overStr = txt.substring(0, 3);
                }
              } else if (txt.length() == 5) {
                // 第5位
                int day = Integer.parseInt(txt.substring(4));
                int month = Integer.parseInt(txt.substring(2, 4));
                // The fifth digit is the tens of the day; above 3, or 3 in month 02, is cut:
                // "24023" becomes "2402".
                if (day > 3 || (month == 2 && day == 3)) {
                  overStr = txt.substring(0, 4);
                }
              } else if (txt.length() == 6) {
                // 第6位
                int day = Integer.parseInt(txt.substring(4));
                // A full date is stored only when the day is at most 31, e.g. "240531" is saved as
                // number_answer while "240532" becomes "24053"; shorter input is not saved.
                if (day > 31) {
                  overStr = txt.substring(0, 5);
                }else{
                  cell.setNumber_answer(String.valueOf(txt));
                }
              } else if (txt.length() > 6) {
                // Longer text is cut to six digits and the method returns; setText runs this
                // watcher again on the six-digit text.
                txt = txt.substring(0, 6);
                holder.editText.setText(txt);
                holder.editText.setSelection(txt.length());
                return;
              }

              // setText here re-enters the watcher with the shorter text before the toast is
              // shown.
              if (overStr != null) {
                holder.editText.setText(overStr);
                holder.editText.setSelection(overStr.length());
                Toast.makeText(activity, R.string.pls_input_right_date_format, Toast.LENGTH_LONG).show();
              }
            }
            // Every edit, valid or not, refreshes the row's answered flag and marks the row
            // changed.
            refreshRowAnswerState(tp.getRow());
          }
        };
        holder.editText.addTextChangedListener(textWatcherAdapter);
      }
      view.setTag(holder);
    } else {
      view = convertView;
      holder = (EditHolder) view.getTag();
      // The tag moves to the new position before setText below, because setText runs the attached
      // watcher, which writes the shown value into whatever cell the tag names.
      holder.editText.setTag(tablePosition);
    }

    // 设置文本
    String answer = null;
    // number_blank and blank allow up to 1000 characters; date_blank allows six characters and
    // replaces the key listener so only 0 to 9 can be typed.
    if (cell.getColumn_type().equals("number_blank")) {
      answer = cell.getNumber_answer();
      holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER
        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      holder.editText.setHint(R.string.waiting_input);
      holder.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
    } else if (cell.getColumn_type().equals("blank")) {
      answer = cell.getString_answer();
      holder.editText.setInputType(InputType.TYPE_CLASS_TEXT);
      holder.editText.setHint(R.string.waiting_input);
      holder.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
    } else if (cell.getColumn_type().equals("date_blank")) {
      answer = cell.getNumber_answer();
      holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER
        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      holder.editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
      holder.editText.setHint(R.string.date_format);

      holder.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
    }

    // An empty answer clears the field so a recycled view does not keep text from its previous
    // cell.
    if (!TextUtils.isEmpty(answer)) {
      holder.editText.setText(answer);
      holder.editText.setSelection(answer.length());
    } else {
      holder.editText.setText(null);
    }

    // 设置焦点
    if (cell.isFocus) {
      // Focus follows the cell's isFocus flag, so after scrolling the field last tapped regains
      // focus and others drop it.
      if (!holder.editText.isFocused()) {
        holder.editText.requestFocus();
      }
    } else {
      if (holder.editText.isFocused()) {
        holder.editText.clearFocus();
      }
    }

    // 设置是否可用
    if (rows.get(tablePosition.getRow()).is_exist() && !readOnly) {
      // Editable only when the row applies and the adapter is not read-only; otherwise shown
      // disabled in light gray.
      holder.editText.setEnabled(true);
      holder.editText.setTextColor(ContextCompat.getColor(activity, android.R.color.black));
    } else {
      holder.editText.setEnabled(false);
      holder.editText.setTextColor(ContextCompat.getColor(activity, R.color.text_light_gray));
    }
    return view;
  }

  // 选择
  private View buildChoiceView(TablePosition tablePosition, View convertView, ViewGroup viewGroup) {
    // Shows single- and multi-choice cells as a label; clicking opens the shared branch popup for
    // the cell named by the label's tag.
    TableCell cell = rows.get(tablePosition.getRow()).getCells().get(tablePosition.getColumn());

    TextHolder holder;
    View view;
    if (convertView == null) {
      view = inflater.inflate(R.layout.item_table_choice, viewGroup, false);

      holder = new TextHolder();
      holder.textView = (TextView) view.findViewById(R.id.tvChoice);
      holder.textView.setTag(tablePosition);
      if (!readOnly) {
        ChoiceClickListener choiceClickListener = new ChoiceClickListener(holder) {
          @Override
          public void onChoiceClick(View view, TextHolder holder) {
            // Hides the keyboard of the last focused text field before the popup appears, then
            // clears the focus flags.
            if (inputMethodManager.isActive()) { // 隐藏输入框
              if (focusedEditHolder != null) {
                inputMethodManager.hideSoftInputFromWindow(focusedEditHolder.editText.getWindowToken(), 0);
              }
            }

            clearFocusState();

            // Remembered so the popup's result handler knows which label to update.
            choiceHolder = holder;
            TablePosition tablePosition = (TablePosition) holder.textView.getTag();
            showChoicePopup(tablePosition);
          }
        };
        holder.textView.setOnClickListener(choiceClickListener);
      }
      view.setTag(holder);
    } else {
      view = convertView;
      holder = (TextHolder) view.getTag();
      holder.textView.setTag(tablePosition);
    }

    String tmp = null;
    // Multi-choice joins every selected branch with commas, e.g. A and C selected out of A, B, C
    // gives "A,C"; single-choice shows the first selected branch only.
    if (!cell.getColumn_type().equals("single")) {
      StringBuilder sb = new StringBuilder();
      for (Branch branch : cell.getBranches()) {
        if (branch.isSelected()) {
          sb.append(branch.getDisplay_value() + ",");
        }
      }
      if (sb.length() > 0) {
        sb.deleteCharAt(sb.length() - 1);
        tmp = sb.toString();
      }
    } else {
      for (Branch branch : cell.getBranches()) {
        if (branch.isSelected()) {
          tmp = branch.getDisplay_value();
          break;
        }
      }
    }
    if (!TextUtils.isEmpty(tmp)) {
      holder.textView.setText(tmp);
    } else {
      holder.textView.setText(null);
    }

    // Same enabled rule as text fields: the row applies and the adapter is not read-only.
    if (rows.get(tablePosition.getRow()).is_exist() && !readOnly) {
      holder.textView.setEnabled(true);
      holder.textView.setTextColor(ContextCompat.getColor(activity, android.R.color.black));
    } else {
      holder.textView.setEnabled(false);
      holder.textView.setTextColor(ContextCompat.getColor(activity, R.color.text_light_gray));
    }

    return view;
  }

  /**
   * Shows the cell's photo or a camera placeholder; the click listener is attached even in
   * read-only mode so existing photos can still be viewed.
   */
  private View buildTakePhotoView(TablePosition tablePosition, View convertView, ViewGroup viewGroup) {
    PhotoHolder holder;
    View view;
    if (convertView == null) {
      view = inflater.inflate(R.layout.item_table_take_photo, viewGroup, false);

      holder = new PhotoHolder();
      holder.photoView = (SimpleDraweeView) view.findViewById(R.id.sdView);
      holder.photoView.setTag(tablePosition);
      PhotoClickListener photoClickListener = new PhotoClickListener(holder) {
        @Override
        public void onPhotoClick(View view, PhotoHolder holder) {
          clearFocusState();

          // Stored before the viewer or camera starts so the later result can update this exact
          // view.
          pendingPhotoHolder = holder;
          TablePosition tp = (TablePosition) holder.photoView.getTag();
          TableCell cell = rows.get(tp.getRow()).getCells().get(tp.getColumn());

          String key = null;
          if (cell.getTake_photos() != null && cell.getTake_photos().size() > 0) {
            key = cell.getTake_photos().get(0);
          }

          // With a photo, the full-screen viewer opens, and a delete handler is supplied only when
          // editing is allowed; without a photo, a new one is requested unless read-only.
          if (!TextUtils.isEmpty(key)) {
            Handler innerHandler = null;
            if (!readOnly) {
              final String photoKey = key;
              final TablePosition tablePosition = tp;

              // Message what 0 from the viewer deletes the UploadFile records with this key,
              // empties the cell's photo lists and restores the placeholder; key and position are
              // captured at click time, so it acts on that cell even if the view is rebound
              // meanwhile.
              innerHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                  super.handleMessage(msg);
                  if (msg.what == 0) { // 删除照片
                    DataSupport.deleteAll(UploadFile.class, "file_key = ?", photoKey);
                    rows.get(tablePosition.getRow()).getCells().get(tablePosition.getColumn()).setTake_photos(new ArrayList<String>());
                    rows.get(tablePosition.getRow()).getCells().get(tablePosition.getColumn()).setTake_photo_objects(new ArrayList<TakePhotoObject>());

                    refreshRowAnswerState(tablePosition.getRow());

                    Uri uri = new Uri.Builder().scheme("res")
                      .path(String.valueOf(R.drawable.bt_table_take_photo))
                      .build();
                    pendingPhotoHolder.photoView.setImageURI(uri);
                    pendingPhotoHolder = null;
                  }
                }
              };
            }
            DialogUtils.showFullScreenImage(activity, photoDirectory, key, innerHandler);
          } else {
            if (!readOnly) {
              requestTakePhoto(tp.getRow(), tp.getColumn());
            }
          }
        }
      };
      holder.photoView.setOnClickListener(photoClickListener);
      view.setTag(holder);
    } else {
      view = convertView;
      holder = (PhotoHolder) convertView.getTag();
      holder.photoView.setTag(tablePosition);
    }

    Uri uri = null;
    TableCell cell = rows.get(tablePosition.getRow()).getCells().get(tablePosition.getColumn());

    String fileName = null;
    if (cell.getTake_photos() != null && cell.getTake_photos().size() > 0) {
      fileName = cell.getTake_photos().get(0);
    }

    // A local file under photoDirectory is preferred, otherwise a resized remote URL; without a
    // photo the placeholder shows whether the row applies.
    if (!TextUtils.isEmpty(fileName)) {
      File file = new File(photoDirectory + "/" + cell.getTake_photos().get(0));
      if (file.exists()) {
        uri = Uri.parse("file://" + file.getAbsolutePath());
      } else {
        uri = Uri.parse(ImageUrls.getResizedUrl(cell.getTake_photos().get(0), 100));
      }
    } else {
      // 判断是否可用
      if (rows.get(tablePosition.getRow()).is_exist()) {
        uri = new Uri.Builder().scheme("res")
          .path(String.valueOf(R.drawable.bt_table_take_photo))
          .build();
      } else {
        uri = new Uri.Builder().scheme("res")
          .path(String.valueOf(R.drawable.bt_table_take_photo_disable))
          .build();
      }
    }
    holder.photoView.setImageURI(uri);

    // Enabled state follows only is_exist, not readOnly, which keeps the viewer reachable in
    // read-only mode.
    if (rows.get(tablePosition.getRow()).is_exist()) {
      holder.photoView.setEnabled(true);
    } else {
      holder.photoView.setEnabled(false);
    }
    return view;
  }

  /**
   * Builds true_false cells with the same switch layout as the row switch, but here the switch
   * stores its cell's boolean_answer instead of the row's is_exist.
   */
  private View buildBooleanView(TablePosition tablePosition, View convertView, ViewGroup viewGroup) {
    TableCell cell = rows.get(tablePosition.getRow()).getCells().get(tablePosition.getColumn());

    View view;
    SwitchHolder holder;

    if (convertView == null) {
      view = inflater.inflate(R.layout.item_table_column_judge, viewGroup, false);

      holder = new SwitchHolder();
      holder.switchButton = (SwitchButton) view.findViewById(R.id.switchButton);
      if (readOnly) {
        holder.switchButton.setEnabled(false);
      } else {
        holder.switchButton.setEnabled(true);
      }
      view.setTag(holder);
      holder.switchButton.setTag(tablePosition);
    } else {
      view = convertView;
      holder = (SwitchHolder) view.getTag();
      holder.switchButton.setTag(tablePosition);
    }

    // Reattached on each bind like the row switch; a flip caused by setChecked below on a recycled
    // view writes the cell's own value back.
    SwitchListener switchListener = new SwitchListener(holder) {
      @Override
      public void onSwitch(CompoundButton compoundButton, boolean b, SwitchHolder holder) {
        clearFocusState();

        TablePosition tp = (TablePosition) holder.switchButton.getTag();
        rows.get(tp.getRow()).getCells().get(tp.getColumn()).setBoolean_answer(b);

        refreshRowAnswerState(tp.getRow());
      }
    };
    holder.switchButton.setOnCheckedChangeListener(switchListener);

    if (cell.isBoolean_answer()) {
      if (!holder.switchButton.isChecked()) {
        holder.switchButton.setChecked(true);
      }
    } else {
      if (holder.switchButton.isChecked()) {
        holder.switchButton.setChecked(false);
      }
    }

    // Unlike the row switch, this one is re-enabled on every bind from is_exist and readOnly.
    if (rows.get(tablePosition.getRow()).is_exist() && !readOnly) {
      holder.switchButton.setEnabled(true);
    } else {
      holder.switchButton.setEnabled(false);
    }
    return view;
  }

  /**
   * Returns pixels from dp values scaled by screen density.
   */
  @Override
  public int getWidth(int i) {
    int w = 0;

    // 如果是行头列,则根据行名的文字长度来确定宽度
    if (i == -1) {
      // The name column grows with the longest row name, capped at 6 characters: 14 dp per
      // character plus 60, so a 4-character name gives 116 dp and anything of 6 or more 144 dp.
      int maxNameLength = 0;
      for (TableRow row : rows) {
        if (!TextUtils.isEmpty(row.getFirst_name())) {
          if (row.getFirst_name().length() > maxNameLength) {
            maxNameLength = row.getFirst_name().length();
          }
        }
      }
      if (maxNameLength > 6) {
        maxNameLength = 6;
      }
      w = (int) (ScreenUtil.getDensity(activity) * (maxNameLength * 14 + 60));
    } else if (i == 0) {
      // The row switch column is fixed at 100 dp.
      w = (int) (ScreenUtil.getDensity(activity) * 100.0F);
    } else {
      // Data column widths follow the type of the first row's cell: 80 dp for photos, 120 dp
      // otherwise; with no rows the width stays 0.
      int column = i - 1;
      if (rows.size() > 0) {
        TableCell tableCell = rows.get(0).getCells().get(column);
        if (tableCell.getColumn_type().equals("photo")) {
          w = (int) (ScreenUtil.getDensity(activity) * 80.0F);
        } else {
          w = (int) (ScreenUtil.getDensity(activity) * 120.0F);
        }
      }
    }
    return w;
  }

  /**
   * The title row is 50 dp high and every other row 60 dp, scaled by density.
   */
  @Override
  public int getHeight(int i) {
    int h;

    if (i == -1) {
      h = (int) (ScreenUtil.getDensity(activity) * 50.0F);
    } else {
      h = (int) (ScreenUtil.getDensity(activity) * 60.0F);
    }
    return h;
  }

  /**
   * Maps coordinates to seven view types: 0 for the title row, 1 for the name column, 2 for the
   * row switch, then by the cell's column_type 3 for number, date and text blanks, 4 for single
   * and multi, 5 for photo and 6 for true_false; any other column_type throws.
   */
  @Override
  public int getItemViewType(int row, int column) {
    // Row -1 is tested first, so the corner cell (-1, -1) is built as part of the title row.
    if (row == -1) {
      return 0;
    }
    if (column == -1) {
      return 1;
    }
    if (column == 0) {
      return 2;
    }
    column = column - 1;

    int type = -1;
    TableCell tableCell = rows.get(row).getCells().get(column);
    String typeStr = tableCell.getColumn_type();

    switch (typeStr) {
      case "number_blank":
        type = 3;
        break;
      case "date_blank":
        type = 3;
        break;
      case "blank":
        type = 3;
        break;
      case "single":
        type = 4;
        break;
      case "multi":
        type = 4;
        break;
      case "true_false":
        type = 6;
        break;
      case "photo":
        type = 5;
        break;
    }

    switch (type) {
      case 3:
        return 3;
      case 4:
        return 4;
      case 5:
        return 5;
      case 6:
        return 6;
      default:
        throw new RuntimeException("wtf?");
    }
  }

  /**
   * Covers types 0 to 6 from getItemViewType, so a recycled view is only handed back to the
   * builder that made it.
   */
  @Override
  public int getViewTypeCount() {
    return 7;
  }

  /**
   * Carries the holder into the callback; the callback reads the position from the switch tag when
   * it fires, so it follows the position the view is bound to at that moment.
   */
  abstract class SwitchListener implements CompoundButton.OnCheckedChangeListener {
    private SwitchHolder holder;

    public SwitchListener(SwitchHolder holder) {
      this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
      onSwitch(compoundButton, b, holder);
    }

    public abstract void onSwitch(CompoundButton compoundButton, boolean b, SwitchHolder holder);
  }

  /**
   * Forwards only afterTextChanged, with the holder captured when the field was inflated; the
   * other two hooks do nothing.
   */
  abstract class TextWatcherAdapter implements TextWatcher {
    private EditHolder holder;

    public TextWatcherAdapter(EditHolder holder) {
      this.holder = holder;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
      onTextEdited(editable, holder);
    }

    public abstract void onTextEdited(Editable editable, EditHolder holder);
  }

  /**
   * Created once per inflated label; the holder it passes stays the same while the label's tag
   * changes with each bind.
   */
  abstract class ChoiceClickListener implements View.OnClickListener {
    private TextHolder holder;

    public ChoiceClickListener(TextHolder holder) {
      this.holder = holder;
    }

    @Override
    public void onClick(View v) {
      onChoiceClick(v, holder);
    }

    public abstract void onChoiceClick(View v, TextHolder holder);
  }

  /**
   * Created once per inflated photo view; the click reads the current position from the view's tag
   * through the holder.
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

    public abstract void onPhotoClick(View v, PhotoHolder holder);
  }

  /**
   * Used by both the row switch and true_false cells; updateRowEnabled tells them apart by view
   * type.
   */
  class SwitchHolder {
    SwitchButton switchButton;

    private SwitchHolder() {
    }
  }

  /**
   * Used by both header kinds and by choice labels; updateRowEnabled treats every TextHolder in a
   * row alike.
   */
  class TextHolder {
    TextView textView;

    private TextHolder() {
    }
  }

  class PhotoHolder {
    SimpleDraweeView photoView;

    private PhotoHolder() {
    }
  }

  class EditHolder {
    EditText editText;

    private EditHolder() {
    }
  }

  /**
   * Hides the keyboard of the last tapped text field, clears focus from it and from the last
   * choice label, and resets their cells' isFocus flags so the next bind does not restore focus;
   * the holder fields themselves are kept.
   */
  final void clearFocusState() {
    // 隐藏输入框
    if (inputMethodManager.isActive()) {
      if (focusedEditHolder != null) {
        inputMethodManager.hideSoftInputFromWindow(focusedEditHolder.editText.getWindowToken(), 0);
      }
    }

    if (focusedEditHolder != null) {
      focusedEditHolder.editText.clearFocus();

      TablePosition tablePosition = (TablePosition) focusedEditHolder.editText.getTag();
      rows.get(tablePosition.getRow()).getCells().get(tablePosition.getColumn()).isFocus = false;
    }

    if (choiceHolder != null) {
      choiceHolder.textView.clearFocus();

      TablePosition tablePosition = (TablePosition) choiceHolder.textView.getTag();
      rows.get(tablePosition.getRow()).getCells().get(tablePosition.getColumn()).isFocus = false;
    }
  }

  /**
   * A row switched off counts as answered and is not marked changed. For a row that applies, every
   * blank needs a nonempty answer, every photo cell at least one key and every choice cell a
   * selected branch; true_false cells never block. The inner break only leaves the switch, so the
   * loop still visits the rest but the flag stays false.
   */
  final void refreshRowAnswerState(int row) {
    TableRow tr = rows.get(row);
    if (!tr.is_exist()) {
      rows.get(row).setAnswer(true);
    } else {
      boolean isAnswer = true;
      for (TableCell tc : tr.getCells()) {
        switch (tc.getColumn_type()) {
          case "number_blank":
            if (TextUtils.isEmpty(tc.getNumber_answer())) {
              isAnswer = false;
              break;
            }
            break;
          case "date_blank":
            if (TextUtils.isEmpty(tc.getNumber_answer())) {
              isAnswer = false;
              break;
            }
            break;
          case "blank":
            if (TextUtils.isEmpty(tc.getString_answer())) {
              isAnswer = false;
              break;
            }
            break;
          case "photo":
            if (tc.getTake_photos().size() == 0) {
              isAnswer = false;
              break;
            }
            break;
          case "multi":
          case "single":
            boolean have = false;
            for (Branch branch : tc.getBranches()) {
              if (branch.isSelected()) {
                have = true;
                break;
              }
            }
            if (!have) {
              isAnswer = false;
              break;
            }
            break;
        }
      }
      // Only this branch sets isChange, so switching a row off alone does not mark it changed
      // here.
      rows.get(row).setAnswer(isAnswer);
      // 标记这行被修改过
      rows.get(row).isChange = true;
    }
  }

  /**
   * The popup and its handler are built once; the handler reads row, column and branches from each
   * message, so it serves every later cell.
   */
  private void showChoicePopup(TablePosition tablePosition) {
    if (choicePopup == null) {
      choicePopup = new BranchPopupWindow(activity, new Handler() {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          // Message 999 carries the row in arg1, the cell column in arg2 and the new branch list
          // in obj; the items are copied into the cell's own branch list in place rather than
          // replacing the reference.
          if (msg.what == 999) {
            int row = msg.arg1;
            int column = msg.arg2;

            List<Branch> branches = (List<Branch>) msg.obj;
            rows.get(row).getCells().get(column).getBranches().clear();
            rows.get(row).getCells().get(column).getBranches().addAll(branches);

            TableCell cell = rows.get(row).getCells().get(column);
            if (cell.getColumn_type().equals("single")) {
              for (Branch branch : cell.getBranches()) {
                if (branch.isSelected()) {
                  // Updates the label of the clicked cell directly through choiceHolder, set
                  // before the popup opened, which is then cleared.
                  choiceHolder.textView.setText(branch.getDisplay_value());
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
              if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
              }
              choiceHolder.textView.setText(sb.toString());
            }

            choiceHolder = null;
            refreshRowAnswerState(row);
          }
        }
      });

      choicePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
          // Resets the highlight set when the popup opened, if the label is still tracked.
          if (choiceHolder != null) {
            choiceHolder.textView.setBackgroundResource(R.color.transparent);
          }
        }
      });
    }

    // bind hands the cell and its position to the popup, which is then anchored at the bottom
    // centre of the activity's llParent view.
    TableCell cell = rows.get(tablePosition.getRow()).getCells().get(tablePosition.getColumn());
    choicePopup.bind(cell, tablePosition);
    choicePopup.showAtLocation((View) activity.findViewById(R.id.llParent), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

    // Highlights the clicked label while the popup is open.
    if (choiceHolder != null) {
      choiceHolder.textView.setBackgroundResource(R.color.click_white);
    }
  }

  /**
   * Posts what=100 to the host handler with the row and cell column; the photo itself returns
   * later through onTableTakePhotoEvent.
   */
  final void requestTakePhoto(int row, int column) {
    Message message = handler.obtainMessage();
    message.what = 100;
    message.arg1 = row;
    message.arg2 = column;
    handler.sendMessage(message);
  }

  // 标记当前获得焦点的单元格，并且清除其他单元格为无焦点
  private void markFocusedCell(TablePosition tablePosition) {
    // 清除旧的
    for (TableRow tr : rows) {
      // Visits all rows because an earlier isFocus may sit on any cell, including one no longer on
      // screen.
      for (TableCell tc : tr.getCells()) {
        tc.isFocus = false;
      }
    }

    // 设置新的
    rows.get(tablePosition.getRow()).getCells().get(tablePosition.getColumn()).isFocus = true;
  }
}
