/*
 * Shows the string passed in the CODE_STRING extra as a QR code image. A missing or empty string
 * shows a message and finishes before any view is set up. Otherwise the screen sets up the title
 * bar and has EncodingHandler.createQRCode draw a bitmap sized to the screen width less one
 * horizontal-margin dimension. An encoding failure shows an error message and leaves the image
 * view empty.
 */
package com.solneto.schoolfamily;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.util.Tools;
import com.google.zxing.WriterException;
import com.zxing.encoding.EncodingHandler;

public class BarCodeActivity extends BaseActivity {

    private ImageView qrImgImageView;
    private String url ;

    /**
     * Extra key that callers must use to pass the text to encode.
     */
    public static final String CODE_STRING = "bar_code_string";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_barcode);
        if(getIntent() != null){
            Bundle bundle = getIntent().getExtras();
            if(bundle != null && bundle.containsKey(CODE_STRING)){
                url = bundle.getString(CODE_STRING);
            }
        }
        if(Tools.isEmptyString(url)){
            showMessage("二维码地址为空");
            // finish does not end onCreate, so the else branch is what stops the QR code from
            // being built.
            finish();
        }else{
            TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
            TextView leftBack = (TextView)View.inflate(applicationContext,R.layout.v_title_text_back,null);
            titleBar.setLeftListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            titleBar.addLeftView(leftBack);
            TextView title = (TextView)View.inflate(applicationContext, R.layout.v_title_text,null);
            title.setText("二维码");
            titleBar.addLeftView(title);

            DisplayMetrics  dm = getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            // For example, a 1080 px wide screen with a margin that resolves to 48 px gives a
            // bitmap size of 1032 px.
            int qrImgSize = (int) (screenWidth - getResources().getDimension(R.dimen.activity_horizontal_margin));

            qrImgImageView = (ImageView)findViewById(R.id.iv_qr_image);
            try {
                Bitmap qrCode = EncodingHandler.createQRCode(url, qrImgSize);
                qrImgImageView.setImageBitmap(qrCode);
            } catch (WriterException e) {
                e.printStackTrace();
                showMessage("生成二维码出错");
            }

        }
    }
}
