/*
 * Provides one list screen that is reused for each level of a picker, chosen by the "type" extra.
 * For province, city and district it reads AreaManager's nested AreaBean tree, where each node's
 * children are in data. For school and class it reads SchoolManager's list. The caller passes the
 * indices already picked at higher levels, and onCreate uses them to resolve the list to show.
 * initUI binds an adapter that branches on type again. Tapping a row returns, with RESULT_OK, the
 * earlier indices plus the tapped position (or the ClassBean itself for classes), then finishes.
 * The caller steps down a level by launching the screen again with the next type and those
 * indices.
 */
package com.solneto.schoolfamily;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.AreaBean;
import com.solneto.schoolfamily.bean.ClassBean;
import com.solneto.schoolfamily.bean.SchoolBean;
import com.solneto.schoolfamily.user.AreaManager;
import com.solneto.schoolfamily.user.SchoolManager;
import com.solneto.schoolfamily.widget.TitleBar;

import java.util.ArrayList;

public class AreaListActivity extends BaseActivity {
    /**
     * Values of the "type" extra. A missing type leaves 0, which falls into the area branch with
     * an empty areaList, so the list shows no rows.
     */
    public static final int TYPE_PROVINCE = 1;
    public static final int TYPE_CITY = 2;
    public static final int TYPE_AREA = 3;
    public static final int TYPE_SCHOOL = 4;
    public static final int TYPE_CLASS = 5;
    private ListView listView;
    private BaseAdapter adapter;
    private int type = 0;
    /**
     * Indices chosen at earlier levels. Each defaults to 0 when its extra is absent. pIndex and
     * cIndex are echoed back in city and district results.
     */
    private int pIndex = 0;
    private int cIndex = 0;
    private int sIndex = 0;
    /**
     * These start as empty lists so getCount returns 0 for any level whose data was not assigned
     * in onCreate.
     */
    private ArrayList<AreaBean> areaList = new ArrayList<AreaBean>();
    private ArrayList<SchoolBean> schoolBeans = new ArrayList<>();
    private ArrayList<ClassBean> classBeans = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_area_list);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            if(bundle.containsKey("type")){
                type = bundle.getInt("type");
            }
            if(bundle.containsKey("index_province")){
                pIndex = bundle.getInt("index_province");
            }
            if(bundle.containsKey("index_city")){
                cIndex = bundle.getInt("index_city");
            }
            if(bundle.containsKey("index_school")){
                sIndex = bundle.getInt("index_school");
            }
        }

        ArrayList<AreaBean> areas= AreaManager.getInstance(applicationContext).getAreaList();

        if(type == TYPE_PROVINCE){
            areaList = areas;
        }else if (type == TYPE_CITY){
            areaList = areas.get(pIndex).data;
        }else if(type == TYPE_AREA){
            // Example: type TYPE_AREA with pIndex 2 and cIndex 0 lists the children of the first
            // city of the third province.
            areaList = areas.get(pIndex).data.get(cIndex).data;
        }else if(type == TYPE_SCHOOL){
            // The school level ignores the area indices and takes the whole list held by
            // SchoolManager.
            schoolBeans = SchoolManager.getInstance().getSchoolList();
        }else if(type == TYPE_CLASS){
            schoolBeans = SchoolManager.getInstance().getSchoolList();
            // An empty school list, or the extra 其他 row (index schoolBeans.size()), leaves
            // classBeans as its initial empty list instead of indexing into it.
            if(sIndex < schoolBeans.size()){
                classBeans = schoolBeans.get(sIndex).class_list;
            }
        }
        initUI();
    }

    private void initUI(){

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
        title.setText("选择");
        titleBar.addLeftView(title);

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // the school list has one extra entry for the default school
                return type == TYPE_SCHOOL ? schoolBeans.size() + 1 : ( type == TYPE_CLASS ? classBeans.size() : areaList.size());
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View view, ViewGroup viewGroup) {
                ViewHolder vh = null;
                // ListView recycles row views. The ViewHolder kept in the tag saves repeated
                // findViewById calls. The click listener is set again on every bind, because a
                // reused view may have served another position.
                if(view == null){
                    view = View.inflate(AreaListActivity.this.applicationContext, R.layout.v_area_item,null);
                    vh = new ViewHolder();
                    vh.textView = (TextView)view.findViewById(R.id.area_item_content);
                    view.setTag(vh);
                }else{
                    vh = (ViewHolder)view.getTag();
                }
                if(type == TYPE_SCHOOL){
                    SchoolBean bean ;
                    // Only the extra last row reaches this branch. For example, with 3 schools,
                    // position 3 shows SchoolBean.getDefault() and returns index_school 3, equal
                    // to the list size.
                    if(position >= schoolBeans.size()){
                        bean = SchoolBean.getDefault();
                    }else{
                        bean = schoolBeans.get(position);
                    }
                    vh.textView.setText(bean.name);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            // Only the position is returned, and the caller resolves it against
                            // the same SchoolManager list.
                            intent.putExtra("index_school",position);
                            AreaListActivity.this.setResult(RESULT_OK,intent);
                            AreaListActivity.this.finish();
                        }
                    });
                }else if(type == TYPE_CLASS){
                    final ClassBean bean = classBeans.get(position);
                    vh.textView.setText(bean.name);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            // The ClassBean itself goes into the result; putExtra accepts it only
                            // because it is Serializable or Parcelable.
                            intent.putExtra("class",bean);
                            AreaListActivity.this.setResult(RESULT_OK,intent);
                            AreaListActivity.this.finish();
                        }
                    });
                }else{
                    final AreaBean bean = areaList.get(position);
                    vh.textView.setText(bean.name);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            // The result carries the full index path so the caller can index the
                            // tree directly. For example, a TYPE_CITY tap on row 4 with pIndex 1
                            // returns index_province 1 and index_city 4.
                            if(type == TYPE_PROVINCE){
                                intent.putExtra("index_province",position);
                            }else if (type == TYPE_CITY){
                                intent.putExtra("index_province",pIndex);
                                intent.putExtra("index_city",position);
                            }else if(type == TYPE_AREA){
                                intent.putExtra("index_province",pIndex);
                                intent.putExtra("index_city",cIndex);
                                intent.putExtra("index_area",position);
                            }
                            AreaListActivity.this.setResult(RESULT_OK,intent);
                            AreaListActivity.this.finish();
                        }
                    });
                }

                return view;
            }
        };

        listView = (ListView)findViewById(R.id.area_list);
        listView.setAdapter(adapter);
    }

    private class ViewHolder{
        private TextView textView ;
    }
}
