/*
 * Loads the signed-in user's profile for the current class and lets the user edit it: name,
 * avatar, phone, and either a teacher's subject and head-teacher flag or a parent's list of
 * relatives. onCreate calls requestUserInfo, whose success callback stores the returned bean in
 * currentUserBean and only then builds the screen in initUI, which picks the teacher or parent
 * section. Each later edit updates currentUserBean and the fields nick, subjectName, relativeName
 * and is_head, then calls edit(), which sends the whole profile back. The tab bar leads to class
 * search, class creation or quitting the current class. Network callbacks post their UI work
 * through the shared handler, and onDestroy clears that handler.
 */
package com.solneto.schoolfamily;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.ClassBean;
import com.solneto.schoolfamily.bean.CurrentUserBean;
import com.solneto.schoolfamily.bean.EditUserPhoto;
import com.solneto.schoolfamily.bean.RelativeBean;
import com.solneto.schoolfamily.bean.SimpleBean;
import com.solneto.schoolfamily.bean.UserBean;
import com.solneto.schoolfamily.common.Keys;
import com.solneto.schoolfamily.user.RelativeManager;
import com.solneto.schoolfamily.user.SubjectManager;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TabBar;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.BitmapTools;
import com.norravio.library.util.Common;
import com.norravio.library.util.DeviceUtil;
import com.norravio.library.util.FLog;
import com.norravio.library.util.Tools;
import com.norravio.library.webapi.WebAPIException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen state lives in the fields below, and most of them are only filled once the first profile
 * response has arrived.
 */
public class UserInfoActivity extends BaseActivity {
    /**
     * The delete button toggles between these two states; in STATE_DELETE every row in
     * parentContainer shows its delete control.
     */
    public static final int STATE_SCAN = 1;
    public static final int STATE_DELETE = 2;

    private TabBar tabBar;
    private TextView phoneTextView;
    /**
     * Stays null until requestUserInfo succeeds, and initUI and all the listeners it installs
     * dereference it, so none of them run before that point.
     */
    private CurrentUserBean currentUserBean;
    /**
     * Bare display name that edit() sends; the teacher suffix is added only on the TextView, never
     * stored here.
     */
    private String nick;
    private SubjectManager subjectManager;
    private int state = STATE_SCAN;
    /**
     * Type name of relative entry 0, sent by edit(). It is set only when a default entry is
     * created or entry 0's spinner reports a selection, and stays null until one of those happens.
     */
    private String relativeName;
    /**
     * Subject sent by edit(); getTeacherView falls back to a fixed default when the bean carries
     * none.
     */
    private String subjectName;
    /**
     * Holds the rows for relative entries 1 to n only; entry 0 is bound into the parent layout's
     * own controls.
     */
    private LinearLayout parentContainer;
    /**
     * tabIconId, tabFocusIconId and tabNames are parallel arrays indexed by tab position.
     * getCount() uses tabIconId.length, so all three must stay the same length.
     */
    private int[] tabIconId = new int[]{R.drawable.tab_search_n, R.drawable.tab_add_n,
            R.drawable.tab_logout_n};
    private int[] tabFocusIconId = new int[]{R.drawable.tab_search_f, R.drawable.tab_add_f,
            R.drawable.tab_logout_f};
    private String[] tabNames = new String[]{"搜索班级", "新建班级", "退出本班"};
    /**
     * Both are replaced or reset in onActivityResult when a custom subject is added, because the
     * subject list then changes.
     */
    private ArrayAdapter<String> subAdapter;
    private Spinner subSpinner;
    /**
     * Spinner position used directly as the head-teacher value, so it is 0 or 1 and is sent as a
     * string.
     */
    private int is_head = 0;
    /**
     * The position in this array doubles as the is_head value: index 0 sends 0 and index 1 sends
     * 1, so the order must not change.
     */
    private String[] chooseList = {"否", "是"};
    private ImageView avatar;
    private TextView userName;
    /**
     * The relative_list entry being edited in EditRelativeActivity. -1 means a new relative is
     * being added.
     */
    private int editIndex = -1;
    /**
     * True until the first initUI has returned; edit() does nothing while it is set.
     */
    private boolean isInit = true;
    /**
     * Created with the activity, so runnables posted from network callbacks run on the thread the
     * activity was created on.
     */
    private Handler handler = new Handler();

    /**
     * The layout is set at once, but its contents are filled only after the profile request
     * answers.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_user_info);
        subjectManager = SubjectManager.getInstance();
        requestUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending callbacks so a late network response does not touch views of a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Must run only after currentUserBean is set. It wires the title bar, tabs, avatar and name,
     * adds the teacher or parent section, then one row for each other class.
     */
    private void initUI() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        // Both the back arrow, through the title bar's left listener, and the text view added
        // after it close the screen.
        TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back,
                null);
        titleBar.setLeftListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.addLeftView(backView);
        TextView leftView = (TextView) View.inflate(applicationContext, R.layout.v_title_text,
                null);
        leftView.setText("返回");
        titleBar.addLeftView(leftView);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tabBar = (TabBar) findViewById(R.id.tab_bar);
        // Tab positions follow the parallel arrays: 0 opens class search, 1 opens class creation,
        // 2 asks for confirmation before quitting.
        tabBar.setAdapter(new TabBar.TabBarAdapter() {
            public void onItemClick(int pos) {
                switch (pos) {
                    case 0:
                        startActivity(new Intent(applicationContext, SearchClassesActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(applicationContext, CreateClassActivity.class));
                        break;
                    case 2:
                        Common.showAlertDialog(activityContext, "",
                                "确定退出本班，不再是本班级的一员吗？", "确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Quits the class whose profile is shown, which is the one
                                        // currentUserBean was loaded for.
                                        quitClass(currentUserBean.class_id);
                                    }
                                }, "取消", null, true);
                        break;
                }
            }

            public String getItemName(int pos) {
                return tabNames[pos];
            }

            public int getItemIconId(int pos) {
                return tabIconId[pos];
            }

            public int getCount() {
                return tabIconId.length;
            }

            public int getItemFocusIconId(int pos) {
                return tabFocusIconId[pos];
            }
        });
        avatar = (ImageView) findViewById(R.id.user_info_photo);
        // With an empty avatar URL no request is made, so the view keeps what the layout gives it.
        if (!Tools.isEmptyString(currentUserBean.avatar)) {
            imageViewHolder.request(avatar, R.drawable.default_user_photo,
                    currentUserBean.avatar, 100);
        }
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGetPictureDialog(false);
            }
        });
        userName = (TextView) findViewById(R.id.user_info_name);
        nick = currentUserBean.nick;
        if (currentUserBean.isTeacher()) {
            // Teachers see the nick with a fixed suffix; onActivityResult applies the same rule
            // after a name change.
            userName.setText(nick + "老师");
        } else {
            userName.setText(nick);
        }
        userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AddNewActivity.class);
                // Type 2 marks a name edit; onActivityResult reads the type back from the result
                // to tell it apart from a subject edit, which uses 1.
                intent.putExtra("type", 2);
                startActivityForResult(intent, Keys.CODE_ACTION_ADD);
            }
        });
        LinearLayout viewContainer = (LinearLayout) findViewById(R.id.user_info_container);
        if (currentUserBean.isTeacher()) {
            viewContainer.addView(getTeacherView());
        } else {
            viewContainer.addView(getParentView());
        }
        // Adds a switch row for every class except the current one (is_current == 1); null entries
        // are skipped.
        for (int i = 0; i < currentUserBean.class_list.size(); i++) {
            final ClassBean classBean = currentUserBean.class_list.get(i);
            if (classBean != null && classBean.is_current != 1) {  //not active class
                viewContainer.addView(getClassView(classBean));
            }
        }
    }

    private View getClassView(final ClassBean classBean) {
        View view = View.inflate(getApplicationContext(), R.layout.v_user_class_item,
                null);
        TextView classNameView = (TextView) view.findViewById(R.id.class_item_name);
        classNameView.setText(classBean.name);
        view.findViewById(R.id.class_item_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching writes the chosen class id into the UserInfo singleton and opens a
                // fresh copy of this screen, whose requestUserInfo reads that id, then closes this
                // one.
                UserInfo.getInstance(applicationContext).class_id = classBean.id;
                startActivity(new Intent(applicationContext, UserInfoActivity.class));
                finish();
            }
        });
        return view;
    }

    /**
     * Builds the teacher section: phone, subject spinner and head-teacher spinner. The phone falls
     * back to the one stored in UserInfo when the bean has none.
     */
    private View getTeacherView() {
        View view = View.inflate(getApplicationContext(), R.layout.v_user_teacher,
                null);
        phoneTextView = (TextView) view.findViewById(R.id.user_phone_text);
        if (!Tools.isEmptyString(currentUserBean.phone)) {
            phoneTextView.setText(currentUserBean.phone);
        } else {
            phoneTextView.setText(UserInfo.getInstance(applicationContext).phone);
        }
        // The inline edit field is hidden; the phone is changed only through
        // EditUserPhoneActivity.
        view.findViewById(R.id.user_phone_edit).setVisibility(View.GONE);
        final TextView operate = (TextView) view.findViewById(R.id.user_phone_btn);
        operate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(applicationContext, EditUserPhoneActivity.class);
                startActivityForResult(intent, Keys.CODE_ACTION_EDIT_PHONE);
            }
        });
        // A subject from the server that the manager lacks is added first, so getSubjectPos can
        // find it for the spinner.
        if (!Tools.isEmptyString(currentUserBean.subject_name)) {
            if (!subjectManager.hasSubject(currentUserBean.subject_name)) {
                subjectManager.addSubject(currentUserBean.subject_name);
            }
            subjectName = currentUserBean.subject_name;
        } else {
            subjectName = "数学";
        }
        subSpinner = (Spinner) view.findViewById(R.id.teacher_spinner_subject);
        subAdapter = new ArrayAdapter<String>(activityContext, R.layout.v_spinner_item,
                subjectManager.getSubjectTypes());
        subAdapter
                .setDropDownViewResource(R.layout.v_spinner_dropdown_item);
        subSpinner.setAdapter(subAdapter);
        subSpinner.setSelection(subjectManager.getSubjectPos(subjectName));
        subSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                subjectName = subjectManager.getSubjectName(position);
                // Picking the "other" entry opens AddNewActivity with type 1 to enter a custom
                // subject instead of saving; subjectName already holds the "other" name at this
                // point and is replaced when the result arrives.
                if (subjectManager.isOther(subjectName)) {
                    Intent intent = new Intent(getApplicationContext(), AddNewActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, Keys.CODE_ACTION_ADD);
                } else {
                    edit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Spinner headSpinner = (Spinner) view.findViewById(R.id.teacher_spinner_head);
        ArrayAdapter<String> headAdapter = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.v_spinner_item, chooseList);
        headAdapter.setDropDownViewResource(R.layout.v_spinner_dropdown_item);
        headSpinner.setAdapter(headAdapter);
        // is_head is used as a spinner position, so it must be 0 or 1 to match chooseList.
        headSpinner.setSelection(currentUserBean.is_head);
        is_head = currentUserBean.is_head;
        headSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                is_head = position;
                edit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }

    /**
     * Builds the parent section. An empty relative list gets a default entry first, so entry 0
     * always exists before it is bound into the layout and the remaining entries become rows.
     */
    private View getParentView() {
        View view = View.inflate(getApplicationContext(), R.layout.v_user_parent, null);
        if (currentUserBean.relative_list.size() == 0) {
            RelativeBean relativeBean = RelativeBean.getDefault();
            relativeName = relativeBean.name;
            currentUserBean.relative_list.add(relativeBean);
        }
        // Passing the section's own view binds entry 0 into its controls rather than inflating a
        // separate row.
        getRelativeView(view, 0);
        parentContainer = (LinearLayout) view.findViewById(R.id.parent_relative_layout);
        for (int i = 1; i < currentUserBean.relative_list.size(); i++) {
            parentContainer.addView(getRelativeView(null, i));
        }
        TextView addButton = (TextView) view.findViewById(R.id.parent_add_relative);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editIndex = -1;
                Intent intent = new Intent(applicationContext, EditRelativeActivity.class);
                startActivityForResult(intent, Keys.CODE_ACTION_EDIT_RELATIVE);
            }
        });
        TextView deleteButton = (TextView) view.findViewById(R.id.parent_delete_relative);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state != STATE_DELETE) {
                    state = STATE_DELETE;
                } else {
                    state = STATE_SCAN;
                }
                // Only rows inside parentContainer are toggled, so entry 0's delete control is not
                // touched here.
                int count = parentContainer.getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = parentContainer.getChildAt(i);
                    if (state == STATE_DELETE) {
                        view.findViewById(R.id.user_relative_delete).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.user_relative_delete).setVisibility(View.GONE);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Rebuilds the rows for entries 1 to n after the list changes, so each new row captures its
     * current index; entry 0's controls are left as they are.
     */
    private void refreshUI() {
        parentContainer.removeAllViews();
        for (int i = 1; i < currentUserBean.relative_list.size(); i++) {
            parentContainer.addView(getRelativeView(null, i));
        }
    }

    /**
     * Binds relative_list[pos] into view, inflating a row when view is null. pos is captured by
     * every listener, which is why the list is rebuilt with refreshUI after any insert or removal.
     */
    private View getRelativeView(View view, final int pos) {
        if (view == null) {
            view = View.inflate(getApplicationContext(), R.layout.v_user_relative, null);
        }
        final RelativeBean relativeBean = currentUserBean.relative_list.get(pos);
        view.findViewById(R.id.user_relative_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by index, then refreshUI re-creates the rows so the indexes captured by
                // the remaining rows shift down to match, and edit() sends the shortened list.
                currentUserBean.relative_list.remove(pos);
                refreshUI();
                edit();
            }
        });
        // Position of the stored relative type. It is used below to avoid sending an edit when the
        // spinner reports the selection it was started with.
        final int startPos = RelativeManager.getInstance().getRelativePos(relativeBean.id);
        Spinner relativeSpinner = (Spinner) view.findViewById(R.id.user_relative_spinner);
        ArrayAdapter<String> relativeAdapter = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.v_spinner_item, RelativeManager.getInstance().getRelativeTypes());
        relativeAdapter.setDropDownViewResource(R.layout.v_spinner_dropdown_item);
        relativeSpinner.setAdapter(relativeAdapter);
        relativeSpinner.setSelection(startPos);
        relativeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The chosen type's id and name are written into the list entry, and for entry 0
                // also into relativeName, before any request is sent.
                int relativeId = RelativeManager.getInstance().getRelativeTypeId(position);
                if (pos == 0) {
                    relativeName = RelativeManager.getInstance().getRelativeName(position);
                }
                currentUserBean.relative_list.get(pos).id = relativeId;
                currentUserBean.relative_list.get(pos).name = RelativeManager.getInstance().getRelativeName(position);
                // Example: a row started at position 2 that reports 2 only updates the bean, while
                // a choice of 3 also calls edit().
                if (position != startPos) {
                    edit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        TextView textView = (TextView) view.findViewById(R.id.user_phone_text);
        if (!Tools.isEmptyString(relativeBean.phone)) {
            textView.setText(relativeBean.phone);
        }
        view.findViewById(R.id.user_phone_edit).setVisibility(View.GONE);
        TextView operate = (TextView) view.findViewById(R.id.user_phone_btn);
        // Entry 0's phone is the account phone and is changed through EditUserPhoneActivity
        // (CODE_ACTION_EDIT_PHONE). Other entries are edited as a whole through
        // EditRelativeActivity (CODE_ACTION_EDIT_RELATIVE).
        if (pos == 0) {
            // phoneTextView is repointed to entry 0's phone text, so a CODE_ACTION_EDIT_PHONE
            // result updates what is shown.
            phoneTextView = textView;
            operate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(applicationContext, EditUserPhoneActivity.class);
                    startActivityForResult(intent, Keys.CODE_ACTION_EDIT_PHONE);
                }
            });
        } else {
            operate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // editIndex tells onActivityResult which entry to replace; the current bean is
                    // passed as a serializable extra for the editor to fill in.
                    editIndex = pos;
                    Intent intent = new Intent(applicationContext, EditRelativeActivity.class);
                    intent.putExtra("relative_bean", currentUserBean.relative_list.get(pos));
                    startActivityForResult(intent, Keys.CODE_ACTION_EDIT_RELATIVE);
                }
            });
        }
        return view;
    }

    /**
     * Shows a progress dialog and fetches the profile for the class id held in UserInfo.
     */
    private void requestUserInfo() {
        Common.showProgress(activityContext, "", "正在获取，请稍候", false);
        final String classId = UserInfo.getInstance(applicationContext).class_id;
        WebAPI.getUserInfo(applicationContext, classId).startTrans(
                new NetProtocol.OnJsonProtocolResult(UserBean.class) {
                    public void onResult(final Bean result) {
                        handler.post(new Runnable() {
                            public void run() {
                                // The order matters here. The bean is stored and saved, the update
                                // broadcast goes out, the UI is built, and only then is isInit
                                // cleared, so edit() ignores calls made while initUI runs.
                                if (!isFinishing()) {
                                    UserBean userBean = (UserBean) result;
                                    currentUserBean = userBean.current;
                                    UserInfo.getInstance(applicationContext).saveCurrent(currentUserBean);
                                    sendBroadcast(new Intent("com.solneto.schoolfamily.UPDATE_INFO"));
                                    initUI();
                                    Common.dismissProgress();
                                    isInit = false;
                                }
                            }
                        });
                    }

                    public void onException(final Exception e) {
                        handler.post(new Runnable() {
                            public void run() {
                                Common.dismissProgress();
                                if (e instanceof WebAPIException) {
                                    showMessage(e.getMessage());
                                } else if (e instanceof IOException) {
                                    showMessage(R.string.IOExceptionPoint);
                                } else {
                                    showMessage("获取失败，请稍后重试");
                                }
                                // Any failure closes the screen, since nothing can be shown
                                // without currentUserBean.
                                finish();
                            }
                        });
                    }
                });
    }

    /**
     * Leaves the given class. On success it moves the user to another class or, when none is left,
     * to class search.
     */
    private void quitClass(final String classId) {
        Common.showProgress(activityContext, "", "正在退出班级，请稍候", false);
        WebAPI.quitClass(applicationContext, classId).startTrans(
                new NetProtocol.OnJsonProtocolResult(SimpleBean.class) {
                    public void onResult(final Bean result) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (!isFinishing()) {
                                    // Takes the first non-null class whose id differs from the one
                                    // quit. Example: for [A, B, C] with A quit, B is chosen and
                                    // its id, names and group are copied into UserInfo and saved.
                                    int nextIndex = -1;
                                    if (currentUserBean.class_list.size() > 0) {
                                        for (int i = 0; i < currentUserBean.class_list.size(); i++) {
                                            ClassBean classBean = currentUserBean.class_list.get(i);
                                            if (classBean != null && !classBean.id.equals(classId)) {
                                                nextIndex = i;
                                                break;
                                            }
                                        }
                                    }
                                    if (nextIndex >= 0) {
                                        ClassBean classBean = currentUserBean.class_list.get(nextIndex);
                                        UserInfo.getInstance(applicationContext).class_id = classBean.id;
                                        UserInfo.getInstance(applicationContext).class_name = classBean.name;
                                        UserInfo.getInstance(applicationContext).school_name = classBean.school_name;
                                        UserInfo.getInstance(applicationContext).im_group = classBean.im_group;
                                        UserInfo.getInstance(applicationContext).save();
                                    } else {
                                        // With no other class, class id "0" is saved and class
                                        // search opens with FLAG_ACTIVITY_CLEAR_TOP.
                                        UserInfo.getInstance(applicationContext).class_id = "0";
                                        UserInfo.getInstance(applicationContext).save();
                                        Intent intent = new Intent(applicationContext, SearchClassesActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                    Common.dismissProgress();
                                    showMessage("成功退出该班级");
                                    finish();
                                }
                            }
                        });
                    }

                    // On failure the screen stays open, so the user remains in the class.
                    public void onException(final Exception e) {
                        handler.post(new Runnable() {
                            public void run() {
                                Common.dismissProgress();
                                if (e instanceof WebAPIException) {
                                    showMessage(e.getMessage());
                                } else if (e instanceof IOException) {
                                    showMessage(R.string.IOExceptionPoint);
                                } else {
                                    showMessage("退出班级失败，请稍后重试。");
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Sends the whole profile on every change, not just the changed field: class id and phone from
     * UserInfo, an empty string, relativeName, nick, subjectName, is_head as text and the full
     * relative list. Does nothing while isInit is true.
     */
    private void edit() {
        if (!isInit) {
            String classId = UserInfo.getInstance(applicationContext).class_id;
            String phone = UserInfo.getInstance(applicationContext).phone;
            WebAPI.editUserInfo(applicationContext, classId, phone, "",
                    relativeName, nick, subjectName, String.valueOf(is_head), currentUserBean.relative_list).startTrans(
                    new NetProtocol.OnJsonProtocolResult(SimpleBean.class) {
                        // On success only nick is stored in UserInfo and saved; the other values
                        // live in currentUserBean.
                        public void onResult(final Bean result) {
                            UserInfo.getInstance(applicationContext).nick = nick;
                            UserInfo.getInstance(applicationContext).save();
                        }

                        // Only WebAPIException and IOException produce a message; any other
                        // failure passes without one.
                        public void onException(final Exception e) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Common.dismissProgress();
                                    if (e instanceof WebAPIException) {
                                        showMessage(e.getMessage());
                                    } else if (e instanceof IOException) {
                                        showMessage(R.string.IOExceptionPoint);
                                    }
                                }
                            });
                        }
                    }
            );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == Keys.CODE_ACTION_EDIT_PHONE) {
                // The new phone is read from UserInfo rather than from the result intent, then
                // copied into entry 0 so the list that edit() sends carries it too.
                currentUserBean.phone = UserInfo.getInstance(applicationContext).phone;
                if (phoneTextView != null) {
                    phoneTextView.setText(currentUserBean.phone);
                }
                if (currentUserBean.relative_list.size() > 0) {
                    currentUserBean.relative_list.get(0).phone = currentUserBean.phone;
                }
                edit();
            } else if (requestCode == Keys.CODE_ACTION_EDIT_RELATIVE) {
                // The edited relative comes back as a serializable extra under the same key used
                // when opening the editor.
                Bundle bundle = data.getExtras();
                if (bundle != null && bundle.containsKey("relative_bean")) {
                    RelativeBean relativeBean = (RelativeBean) bundle.getSerializable("relative_bean");
                    // Editing replaces the entry in place by inserting the new one at editIndex
                    // and then removing the old one, which has shifted to editIndex + 1. Example:
                    // [A, B, C] with editIndex 1 becomes [A, B', B, C], then [A, B', C].
                    if (editIndex == -1) {
                        currentUserBean.relative_list.add(relativeBean);
                    } else {
                        currentUserBean.relative_list.add(editIndex, relativeBean);
                        currentUserBean.relative_list.remove(editIndex + 1);
                    }
                    // refreshUI rebuilds rows 1 to n, so an added entry gets a row and the
                    // replaced row shows the new data.
                    refreshUI();
                    edit();
                }
            } else if (requestCode == Keys.CODE_ACTION_ADD) {
                // CODE_ACTION_ADD serves both the name and subject dialogs. The "type" extra in the
                // result tells them apart: 2 is the name, 1 is the subject.
                int type = data.getIntExtra("type", 0);
                if (type == 2) { //modify name
                    nick = data.getStringExtra("add_new_key");
                    userName.setText(currentUserBean.isTeacher() ? nick + "老师" : nick);
                    edit();
                } else if (type == 1) { //modify subject
                    subjectName = data.getStringExtra("add_new_key");
                    // The custom subject is added to the manager, then a new adapter is built
                    // because the list of choices has grown, and the spinner is moved onto the new
                    // entry.
                    subjectManager.addSubject(subjectName);
                    subAdapter = new ArrayAdapter<String>(activityContext, R.layout.v_spinner_item,
                            subjectManager.getSubjectTypes());
                    subAdapter.setDropDownViewResource(R.layout.v_spinner_dropdown_item);
                    subSpinner.setAdapter(subAdapter);
                    subSpinner.setSelection(subjectManager.getSubjectPos(subjectName));
                    edit();
                }
            }
        }
    }

    /**
     * The picked image is cropped to a centred square scaled to the screen width and rewritten as
     * JPEG (quality 80) over the same path. That path is then uploaded, once rewritten.
     */
    protected void onGetPicture(final String path) {
        Common.showProgress(activityContext, "", "正在修改头像，请稍候", false);
        // The target size is the screen width in pixels, so the saved image is a square of about
        // that side.
        final int reqWidth = DeviceUtil.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels;
        Bitmap bitmap = BitmapTools.centerSquareScaleBitmap(path, reqWidth);
        boolean written = false;
        try {
            File tempFile = new File(path);
            File parentFile = tempFile.getParentFile();
            // Missing parent folders are created, and any existing file is deleted and recreated
            // before the JPEG is written.
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            if (tempFile.exists()) {
                tempFile.delete();
            }
            tempFile.createNewFile();
            FileOutputStream out = new FileOutputStream(tempFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            // The bitmap is recycled only after compress has finished writing it.
            bitmap.recycle();
            written = true;
        } catch (FileNotFoundException e) {
            FLog.w(e);
        } catch (IOException e) {
            FLog.w(e);
        } catch (Exception e) {
            FLog.w(e);
        }
        // Any exception in the block above, including a runtime one, leaves written false, so the
        // user gets a failure message and nothing is uploaded.
        if (!written) {
            Common.dismissProgress();
            showMessage("修改头像失败，请稍后重试。");
            return;
        }
        String classId = UserInfo.getInstance(applicationContext).class_id;
        WebAPI.editUserAvatar(applicationContext, classId, path).startTrans(
                new NetProtocol.OnJsonProtocolResult(EditUserPhoto.class) {
                    public void onResult(final Bean result) {
                        handler.post(new Runnable() {
                            public void run() {
                                EditUserPhoto editUserPhoto = (EditUserPhoto) result;
                                // The new URL is saved to UserInfo even when the screen is
                                // finishing; only the image refresh and messages are skipped in
                                // that case.
                                UserInfo.getInstance(applicationContext).avatar = editUserPhoto.url;
                                UserInfo.getInstance(applicationContext).save();
                                if (!isFinishing()) {
                                    imageViewHolder.request(avatar, R.drawable.default_user_photo,
                                            editUserPhoto.url, 100, true);
                                    Common.dismissProgress();
                                    showMessage("头像修改成功");
                                }
                            }
                        });
                    }

                    // On failure the local file stays rewritten, but UserInfo and the shown avatar
                    // keep their old values.
                    public void onException(final Exception e) {
                        handler.post(new Runnable() {
                            public void run() {
                                Common.dismissProgress();
                                if (e instanceof WebAPIException) {
                                    showMessage(e.getMessage());
                                } else if (e instanceof IOException) {
                                    showMessage(R.string.IOExceptionPoint);
                                } else {
                                    showMessage("修改头像失败，请稍后重试。");
                                }
                            }
                        });
                    }
                });
    }
}
