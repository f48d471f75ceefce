/*
 * Runs the settings screen: it builds the title bar, wires each settings row to open another
 * screen or start a server request, and shows the class-name row only to teachers. Server replies
 * arrive through OnJsonProtocolResult callbacks, and each one is posted to the shared handler so
 * its dialogs, toasts and view changes run on the looper that created the activity. Two rows
 * return through onActivityResult. A scanned QR code leads to searchById and then goToApply. An
 * edited class name leads to editClassName. checkUpdate records a found update in SystemSetting
 * and refreshes the update marker through updateUI.
 */
package com.solneto.schoolfamily;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.CheckVersionBean;
import com.solneto.schoolfamily.bean.ClassBean;
import com.solneto.schoolfamily.bean.SimpleBean;
import com.solneto.schoolfamily.common.DownloadPackage;
import com.solneto.schoolfamily.common.Keys;
import com.solneto.schoolfamily.common.SystemSetting;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol.OnJsonProtocolResult;
import com.norravio.library.util.Common;
import com.norravio.library.util.FLog;
import com.norravio.library.webapi.WebAPIException;
import com.zxing.activity.BarCodeCameraActivity;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class SettingActivity extends BaseActivity implements OnClickListener {
    /**
     * Created with the activity, so it is bound to that thread's looper. Every network callback
     * below posts its UI work through this one handler.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_setting);
        initUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending runnable and message, so replies that arrive after
        // destruction never touch this activity's views or dialogs.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The title bar gets two left views: a back text whose listener finishes the screen, then the
     * title text. updateUI runs before the listeners are set, so the update marker shows the
     * stored flag from the start.
     */
    private void initUI() {
        TitleBar title = (TitleBar) findViewById(R.id.title_bar);
        TextView lefttv = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
        title.setLeftListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title.addLeftView(lefttv);
        TextView centertv = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
        centertv.setText("设置");
        title.addLeftView(centertv);

        updateUI();
        findViewById(R.id.setting_class_name).setOnClickListener(this);
        findViewById(R.id.setting_password).setOnClickListener(this);
        findViewById(R.id.setting_msg_set).setOnClickListener(this);
        findViewById(R.id.setting_barcode).setOnClickListener(this);
        findViewById(R.id.setting_web).setOnClickListener(this);
        findViewById(R.id.feedback).setOnClickListener(this);
        findViewById(R.id.setting_message).setOnClickListener(this);
        findViewById(R.id.setting_update).setOnClickListener(this);
        findViewById(R.id.exit_layout).setOnClickListener(this);

        // Both the row and its divider line are hidden for non-teachers, so no stray separator is
        // left behind.
        if (UserInfo.getInstance(applicationContext).isTeacher()) {
            findViewById(R.id.setting_class_name).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_class_name_line).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.setting_class_name).setVisibility(View.GONE);
            findViewById(R.id.setting_class_name_line).setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors SystemSetting's new-version flag onto the update marker. It is called once on
     * creation and again in checkUpdate after the flag is set to true.
     */
    private void updateUI() {
        if (SystemSetting.getInstance(applicationContext).hasNewVersion()) {
            findViewById(R.id.update_new).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.update_new).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_class_name:
                // 输入班级名
                Intent intent = new Intent(getApplicationContext(), AddNewActivity.class);
                intent.putExtra("type", 6);
                intent.putExtra("title", UserInfo.getInstance(applicationContext).class_name);
                // The entered name comes back under "add_new_key" in the CODE_ACTION_EDIT branch
                // of onActivityResult.
                startActivityForResult(intent, Keys.CODE_ACTION_EDIT);
                break;
            case R.id.setting_password:// 修改密码
                startActivity(new Intent(applicationContext, ChangePasswordActivity.class));
                break;
            case R.id.setting_msg_set: {// 消息设置
                Intent intentMsg = new Intent(applicationContext, SettingMsgActivity.class);
                // TYPE_SOUND makes the message settings screen show the sound and vibration rows
                // instead of the notification row.
                intentMsg.putExtra("type", SettingMsgActivity.TYPE_SOUND);
                startActivity(intentMsg);
            }
                break;
            case R.id.setting_barcode:// 扫描二维码
                Intent openCameraIntent = new Intent(applicationContext, BarCodeCameraActivity.class);
                startActivityForResult(openCameraIntent, Keys.REQUEST_CODE_SCAN_BAR_CODE);
                break;
            case R.id.setting_web:
                startActivity(new Intent(getApplicationContext(), WebUrlActivity.class));
                break;
            case R.id.feedback: // 意见反馈
                startActivity(new Intent(applicationContext, FeedbackActivity.class));
                break;
            case R.id.setting_message:// 系统消息
                startActivity(new Intent(applicationContext, SystemMsgListActivity.class));
                break;
            // onQuitClick runs before LoginActivity is started. FLAG_ACTIVITY_CLEAR_TOP removes
            // any activities above an existing LoginActivity in the task, and finish then closes
            // this screen as well.
            case R.id.exit_layout:// 退出
                onQuitClick();
                Intent intentTo = new Intent(applicationContext, LoginActivity.class);
                intentTo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentTo);
                finish();
                break;
            case R.id.setting_update:
                checkUpdate();
                break;
            default:
                break;
        }
    }

    /**
     * Shows a progress dialog, then asks the server for version info. The reply is parsed as a
     * CheckVersionBean and handled on the handler's thread.
     */
    private void checkUpdate() {
        Common.showProgress(activityContext, "", "正在检查更新", false);
        WebAPI.getCheckUpdate(applicationContext, null).startTrans(new OnJsonProtocolResult(CheckVersionBean.class) {

            @Override
            public void onResult(Bean bean) {
                final CheckVersionBean cvb = (CheckVersionBean) bean;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // A reply that lands while the screen is finishing is ignored, so no
                        // dialog opens on a closing activity.
                        if (!isFinishing()) {
                            Common.dismissProgress();
                            // A new_ver of exactly "0" means no update, and only a toast is shown.
                            // Any other value, such as "2", stores the flag and message, turns on
                            // the marker and opens the upgrade dialog.
                            if (cvb.new_ver.equals("0")) {
                                showMessage("已经是最新版本了");
                            } else {
                                SystemSetting.getInstance(applicationContext).setHasNewVersion(true);
                                SystemSetting.getInstance(applicationContext).setUpdateMsg(cvb.msg);
                                updateUI();
                                // The positive button starts the download, and the negative button
                                // has a null listener, so it only closes the dialog.
                                Common.showAlertDialog(activityContext, "", cvb.msg, "立刻升级", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showMessage("开始下载");
                                                // Building the DownloadPackage is the whole call. It
                                                // gets the package URL from the reply and the app
                                                // name as its title, and no reference to it is kept
                                                // here.
                                                new DownloadPackage(activityContext, cvb.url, applicationContext.getResources()
                                                        .getString(R.string.app_name), "更新中....");
                                            }
                                        }, "下次再说", null, true);
                            }
                        }

                    }
                });

            }

            @Override
            public void onException(final Exception e) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The UI calls are wrapped so that any exception they throw is logged
                        // through FLog instead of escaping the posted runnable.
                        try {
                            Common.dismissProgress();
                            // Server-side errors show the server's own message. Network I/O errors
                            // show a shared string resource, and anything else shows a generic
                            // retry text.
                            if (e instanceof WebAPIException) {
                                showMessage(e.getMessage());
                            } else if (e instanceof IOException) {
                                showMessage(R.string.IOExceptionPoint);
                            } else {
                                showMessage("获取更新失败，请稍后重试。");
                            }
                        } catch (Exception e1) {
                            FLog.w(e1);
                        }
                    }
                });

            }
        });

    }

    /**
     * Looks up a class by the id taken from a scanned code. On success it closes the progress
     * dialog and hands the ClassBean to goToApply.
     */
    private void searchById(final String id) {
        Common.showProgress(activityContext, "", "正在搜索班级，请稍候", false);
        WebAPI.searchClassById(applicationContext, id).startTrans(new OnJsonProtocolResult(ClassBean.class) {
            @Override
            public void onResult(Bean bean) {
                final ClassBean classBean = (ClassBean) bean;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            Common.dismissProgress();
                            goToApply(classBean);
                        }
                    }

                });
            }

            @Override
            public void onException(final Exception e) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Common.dismissProgress();
                        // This uses the same three-way error mapping as checkUpdate, with a
                        // search-specific fallback text.
                        if (e instanceof WebAPIException) {
                            showMessage(e.getMessage());
                        } else if (e instanceof IOException) {
                            showMessage(R.string.IOExceptionPoint);
                        } else {
                            showMessage("搜索失败，请稍后重试。");
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the current user's class_id together with the new name. The local UserInfo changes
     * only after the server reports success.
     */
    private void editClassName(final String name) {
        Common.showProgress(activityContext, "", "正在修改，请稍候", false);
        WebAPI.editClassName(applicationContext, UserInfo.getInstance(applicationContext).class_id, name)
                .startTrans(new OnJsonProtocolResult(SimpleBean.class) {
                    @Override
                    public void onResult(Bean bean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    Common.dismissProgress();
                                    // The saved class_name is what onClick passes as the "title"
                                    // extra, so the next edit screen opens with the new name
                                    // already filled in.
                                    UserInfo.getInstance(applicationContext).class_name = name;
                                    UserInfo.getInstance(applicationContext).save();
                                    showMessage("修改成功");
                                }
                            }

                        });
                    }

                    @Override
                    public void onException(final Exception e) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Common.dismissProgress();
                                // This uses the same error mapping again, with an edit-specific
                                // fallback text.
                                if (e instanceof WebAPIException) {
                                    showMessage(e.getMessage());
                                } else if (e instanceof IOException) {
                                    showMessage(R.string.IOExceptionPoint);
                                } else {
                                    showMessage("修改失败，请稍后重试。");
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Opens the apply screen for the found class. The "from" extra carries SearchClassesActivity's
     * class name rather than this activity's name.
     */
    private void goToApply(ClassBean classBean) {
        Intent intent = new Intent(getApplicationContext(), ClassApplyActivity.class);
        intent.putExtra("class_bean", classBean);
        intent.putExtra("from", SearchClassesActivity.class.getName());
        startActivityForResult(intent, Keys.CODE_ACTION_APPLY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CODE_SCAN_BAR_CODE and CODE_ACTION_EDIT must match the request codes used in
        // onClick. The CODE_ACTION_APPLY request from goToApply has no branch here.
        if (requestCode == Keys.REQUEST_CODE_SCAN_BAR_CODE) {
            if (resultCode == RESULT_OK) {
                // The scanner returns its decoded text under the "result" extra.
                String result = data.getExtras().getString("result");
                boolean isMatch = false;
                try {
                    URI uri = new URI(result);
                    if ("schoolfamily".equals(uri.getScheme()) && "class_id".equals(uri.getAuthority())) {
                        showMessage("正在处理扫描结果");
                        // replace strips every slash, not just the leading one, so the path
                        // "/12/34" also becomes "12".
                        String class_id = uri.getPath().replace("/", "");
                        searchById(class_id);
                        isMatch = true;
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (!isMatch) {
                    showMessage("无法识别的二维码");
                }
            }
        } else if (requestCode == Keys.CODE_ACTION_EDIT) {
            if (resultCode == RESULT_OK) {
                // The name is passed on as returned, with no local check.
                String name = data.getStringExtra("add_new_key");
                editClassName(name);
            }
        }
    }
}
