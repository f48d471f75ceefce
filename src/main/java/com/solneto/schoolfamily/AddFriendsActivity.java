package com.solneto.schoolfamily;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solneto.schoolfamily.common.SocialHelper;
import com.solneto.schoolfamily.common.SystemConfig;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.social.qq.QQHelper;
import com.norravio.social.wx.WXHelper;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * Ways to invite people into the current class, as teachers ("identity" extra "1") or parents
 * ("2"): phone contacts, a WeChat or QQ share of the registration link, or the class QR code.
 */
public class AddFriendsActivity extends BaseActivity {
    private static final int ROW_CONTACT = 0, ROW_WEIXIN = 1, ROW_QQ = 2, ROW_BARCODE = 3;
    private final int[] icons = {R.drawable.friends_contact, R.drawable.friends_weixin,
            R.drawable.friends_qq, R.drawable.friends_barcode};
    private final String[] names = {"手机联系人", "微信好友", "QQ好友", "班级二维码"};

    private String identity;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_add_friends);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            identity = bundle.getString("identity");
        }
        initUI();
    }

    private void initUI() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
        titleBar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.addLeftView(backView);
        TextView title = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
        title.setText("1".equals(identity) ? "邀请老师" : "邀请家长");
        titleBar.addLeftView(title);

        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return names.length;
            }

            @Override
            public Object getItem(int position) {
                return names[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(applicationContext, R.layout.v_add_friends_item, null);
                }
                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                TextView text = (TextView) convertView.findViewById(R.id.text);
                icon.setImageResource(icons[position]);
                text.setText(names[position]);
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String classId = UserInfo.getInstance(applicationContext).class_id;
                switch (position) {
                    case ROW_CONTACT:
                        Intent contactIntent = new Intent(applicationContext, ContactActivity.class);
                        contactIntent.putExtra("identity", identity);
                        startActivity(contactIntent);
                        break;
                    case ROW_WEIXIN:
                        boolean sent = WXHelper.sendRequest(activityContext,
                                BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher),
                                getString(R.string.app_name), SystemConfig.regist_url + classId,
                                SocialHelper.buildMessageSentence(), SendMessageToWX.Req.WXSceneSession);
                        if (!sent) {
                            showMessage("分享失败，请确认已安装微信");
                        }
                        break;
                    case ROW_QQ:
                        QQHelper.shareToQQFriend(AddFriendsActivity.this, getString(R.string.app_name),
                                SystemConfig.regist_url + classId, SocialHelper.buildMessageSentence(),
                                null, getString(R.string.app_name), new IUiListener() {
                                    @Override
                                    public void onComplete(Object response) {
                                        showMessage("分享成功");
                                    }

                                    @Override
                                    public void onError(UiError error) {
                                        showMessage("分享失败，请稍后重试。");
                                    }

                                    public void onCancel() {
                                        showMessage("分享已取消");
                                    }
                                });
                        break;
                    case ROW_BARCODE:
                        Intent codeIntent = new Intent(applicationContext, BarCodeActivity.class);
                        codeIntent.putExtra(BarCodeActivity.CODE_STRING, SystemConfig.code_class_url + classId);
                        startActivity(codeIntent);
                        break;
                }
            }
        });
    }
}
