/*
 * Loads a customer's photo albums from the server and shows them as rows of up to six images. From
 * here the user can open an album full screen, delete an album they added recently, or start a new
 * album from a camera shot or picked photos. onCreate reads the company codes from DB_Get and the
 * VIP codes from the launching intent, then calls dataInit. That request's response passes through
 * viewInit, makeData and listInit into GalleryAdapter. A new album goes out to
 * CustomerGalleryCreator from onActivityResult, and its result, like a successful delete, calls
 * dataInit again to reload the whole list.
 */
package com.lanvavex.shoppingguide.Customer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lling.photopicker.PhotoPickerActivity;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerGallery extends AppCompatActivity{

    private TextView text_title,hint_nodata;
    private ImageView image_goback,image_add;
    private RecyclerView list;
    private AVLoadingIndicatorView indicator;

    /**
     * These three fields are shared by dataInit and deleteGallery, and each request overwrites
     * them with fresh instances, so they always describe the most recently started request.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    private String deptcode;
    private String clientcode;
    private String clientoperaterid;
    private String vipcode;
    private String vipcardid;
    /**
     * Set by createImageFile just before the camera is launched and read back for request code 0
     * in onActivityResult, because a capture with EXTRA_OUTPUT hands back no path of its own.
     */
    private String mCurrentPhotoPath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity can be recreated while the camera app is in front, so the pending photo
        // path is restored here from the key written in onSaveInstanceState.
        if(savedInstanceState != null){
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }
        setContentView(R.layout.customer_gallery);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView)findViewById(R.id.text_title);
        image_goback = (ImageView)findViewById(R.id.action_goBack);
        image_add = (ImageView)findViewById(R.id.action_pos1);
        list = (RecyclerView)findViewById(R.id.list);
        indicator = (AVLoadingIndicatorView)findViewById(R.id.indicator);
        hint_nodata = (TextView)findViewById(R.id.hint_nodata);

        // These codes go into every request, and clientoperaterid is also compared with each
        // album's guideid to decide whether the delete icon appears.
        deptcode = DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");

        // Both extras are sent with the list query, and vipcode is also passed on to
        // CustomerGalleryCreator.
        vipcode = getIntent().getStringExtra("vipcode");
        vipcardid = getIntent().getStringExtra("vipcardid");

        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersizebig)
                .build());

        // dataInit starts the network load at once, so the list is fetched fresh each time the
        // activity is created.
        toolbarInit();
        dataInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    private void toolbarInit(){
        text_title.setText("会员相册");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        image_add.setVisibility(View.VISIBLE);
        image_add.setImageResource(R.drawable.plus);
        image_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSourceAlert();
            }
        });
    }
    private void dataInit(){
        // The parameters ask for page 1 with a page size of 1000, so up to 1000 albums arrive in
        // one response and no further pages are requested.
        params  = D.getCommonParams(getApplicationContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        params.put("vipcode",vipcode);
        params.put("vipcardid",vipcardid);
        params.put("pagenum","1");
        params.put("pagecount","1000");

        // onStart hides the list and onFinish only hides the spinner. Only viewInit makes the list
        // visible again, so after a failed load it stays hidden behind the retry dialog.
        handler = new AsyncHttpResponseHandler(){

            @Override
            public void onStart() {
                super.onStart();
                list.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                viewInit(content);
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(CustomerGallery.this);
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                // Retry calls dataInit again, which rebuilds the parameters, handler and client
                // from scratch; the other button closes the screen.
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataInit();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // A dialog shown on an activity that is already finishing can fail to attach to
                // its window, so it is skipped in that case.
                if(!isFinishing()){
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // The timeout is 20000 ms, or 20 seconds.
        client.setTimeout(20000);
        client.post(API.GET_VIP_IMG_INFO,params,handler);
    }

    private void viewInit(String content){

        // Only a Ret_flag of "1" is treated as a successful reply; any other value shows the
        // no-data hint with the list hidden.
        if(D.getSingleKey(content,"Ret_flag").equals("1")){
            JsonParser parser = new JsonParser();
            JsonArray array = ((JsonObject)parser.parse(content)).get("VIPimg_msg").getAsJsonArray();

            // The list counts as empty when the first element's ID is an empty string. Only
            // element 0 is checked, and when it has an ID every element is handed to makeData.
            if(array.get(0).getAsJsonObject().get("ID").getAsString().equals("")){
                hint_nodata.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            }else{
                hint_nodata.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                makeData(array);
            }
        }else{
            hint_nodata.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    /**
     * Each JSON album becomes a flat map with fixed keys. The zero-based ImgPath0 to ImgPath5 map
     * to img1 to img6, so ImgPath0 is stored as img1.
     */
    private void makeData(JsonArray array){
        List<Map<String,String>> data = new ArrayList<>();

        for(JsonElement element : array){
            Map<String,String> map = new HashMap<>();
            map.put("id",element.getAsJsonObject().get("ID").getAsString());
            map.put("title",element.getAsJsonObject().get("title").getAsString());
            map.put("date",element.getAsJsonObject().get("InputDate").getAsString());
            map.put("guideid",element.getAsJsonObject().get("guideid").getAsString());
            map.put("guidename",element.getAsJsonObject().get("guidename").getAsString());
            map.put("deptname",element.getAsJsonObject().get("deptname").getAsString());
            map.put("img1",element.getAsJsonObject().get("ImgPath0").getAsString());
            map.put("img2",element.getAsJsonObject().get("ImgPath1").getAsString());
            map.put("img3",element.getAsJsonObject().get("ImgPath2").getAsString());
            map.put("img4",element.getAsJsonObject().get("ImgPath3").getAsString());
            map.put("img5",element.getAsJsonObject().get("ImgPath4").getAsString());
            map.put("img6",element.getAsJsonObject().get("ImgPath5").getAsString());
            data.add(map);
        }
        listInit(data);
    }

    private void listInit(List<Map<String,String>> data){
        // Swapping in the current adapter with removeAndRecycleExistingViews set to true clears
        // the rows already on screen. A new adapter then takes the fresh data, so every reload
        // rebuilds the list.
        list.swapAdapter(list.getAdapter(),true);
        list.setAdapter(new GalleryAdapter(data));
    }

    private void viewGallery(int position,ArrayList<String> images){
        // position is an index into images and selects which picture
        // FullScreenImageGalleryActivity opens first.
        Intent intent = new Intent(this, FullScreenImageGalleryActivity.class);
        intent.putExtra("position", position);
        intent.putStringArrayListExtra("images",images);
        startActivity(intent);
    }

    /**
     * Keeps the non-empty paths in slot order. For example, img1 "a", img2 "", img3 "c" and the
     * rest empty give the list [a, c].
     */
    private ArrayList<String> getEffectiveImages(Map<String,String> oridata){
        ArrayList<String> data = new ArrayList<>();
        String img1 = oridata.get("img1");
        String img2 = oridata.get("img2");
        String img3 = oridata.get("img3");
        String img4 = oridata.get("img4");
        String img5 = oridata.get("img5");
        String img6 = oridata.get("img6");

        if(!img1.equals("")){
            data.add(img1);
        }
        if(!img2.equals("")){
            data.add(img2);
        }
        if(!img3.equals("")){
            data.add(img3);
        }
        if(!img4.equals("")){
            data.add(img4);
        }
        if(!img5.equals("")){
            data.add(img5);
        }
        if(!img6.equals("")){
            data.add(img6);
        }
        return data;
    }

    /**
     * Holds one album row: its title, date and editor texts, six image slots, the second image row
     * and the delete icon.
     */
    private class GalleryViewHolder extends RecyclerView.ViewHolder{

        private TextView text_title,text_date,text_editor;
        private ImageView img1,img2,img3,img4,img5,img6,image_delete;
        private LinearLayout layout_row2;

        public GalleryViewHolder(View itemView) {
            super(itemView);

            text_title = (TextView)itemView.findViewById(R.id.text_gallerytitle);
            text_date = (TextView)itemView.findViewById(R.id.text_gallerydate);
            text_editor = (TextView)itemView.findViewById(R.id.text_editor);
            img1 = (ImageView) itemView.findViewById(R.id.img1);
            img2 = (ImageView) itemView.findViewById(R.id.img2);
            img3 = (ImageView) itemView.findViewById(R.id.img3);
            img4 = (ImageView) itemView.findViewById(R.id.img4);
            img5 = (ImageView) itemView.findViewById(R.id.img5);
            img6 = (ImageView) itemView.findViewById(R.id.img6);
            layout_row2 = (LinearLayout)itemView.findViewById(R.id.layout_row2);
            image_delete = (ImageView)itemView.findViewById(R.id.action_delete);

            // Binding only ever hides layout_row2 and never shows it again, so a reused holder
            // would carry a hidden row into another album. Turning recycling off gives each row
            // its own holder.
            setIsRecyclable(false);
        }
    }

    /**
     * A single adapter instance acts as the click listener for every image in every row. The album
     * a click belongs to is read back from the view's tag.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> implements View.OnClickListener{

        private List<Map<String,String>> data;

        public GalleryAdapter(List<Map<String,String>> data){
            this.data = data;
        }

        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.customer_gallery_item,parent,false);
            return new GalleryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(GalleryViewHolder holder, int position) {
            final Map<String,String> temp = data.get(position);
            final String id = temp.get("id");
            final String title = temp.get("title");
            final String date = temp.get("date");
            final String guideid = temp.get("guideid");
            final String guidename = temp.get("guidename");
            final String deptname = temp.get("deptname");
            String img1 = temp.get("img1");
            String img2 = temp.get("img2");
            String img3 = temp.get("img3");
            String img4 = temp.get("img4");
            String img5 = temp.get("img5");
            String img6 = temp.get("img6");

            U.displayActivityImage(holder.img1,img1);
            U.displayActivityImage(holder.img2,img2);
            U.displayActivityImage(holder.img3,img3);
            U.displayActivityImage(holder.img4,img4);
            U.displayActivityImage(holder.img5,img5);
            U.displayActivityImage(holder.img6,img6);

            // Each image view carries the row's map, so the shared onClick can rebuild this
            // album's image list without knowing the adapter position.
            holder.img1.setTag(temp);
            holder.img2.setTag(temp);
            holder.img3.setTag(temp);
            holder.img4.setTag(temp);
            holder.img5.setTag(temp);
            holder.img6.setTag(temp);

            // A placeholder title is shown when the album has none.
            if(title.equals("")){
                holder.text_title.setText("未命名");
            }else{
                holder.text_title.setText(title);
            }

            holder.text_date.setText(date);
            // The editor line reads as the guide name followed by the department in square
            // brackets, for example name[dept].
            holder.text_editor.setText(guidename + "[" + deptname + "]");

            // The second row is hidden when img2 or img4 is empty. An album with only img1 to
            // img3, for example, has an empty img4 and shows one row.
            if(img2.equals("") || img4.equals("")){
                holder.layout_row2.setVisibility(View.GONE);
            }

            holder.img1.setOnClickListener(this);
            holder.img2.setOnClickListener(this);
            holder.img3.setOnClickListener(this);
            holder.img4.setOnClickListener(this);
            holder.img5.setOnClickListener(this);
            holder.img6.setOnClickListener(this);

            // Only the author may delete an album, and only within 24 hours of creating it
            if(clientoperaterid.equals(guideid)){
                long now = System.currentTimeMillis();
                // The creation date is parsed with the pattern yyyy-MM-dd HH:mm:ss and compared
                // against 86400000 ms, which is 24 hours. An album made 23 hours ago gives
                // 82800000, which is below the limit, so the icon shows.
                if((now - D.stringToDate(date,"yyyy-MM-dd HH:mm:ss").getTime()) < 86400000){
                    holder.image_delete.setVisibility(View.VISIBLE);
                    holder.image_delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(CustomerGallery.this);
                            alert.setMessage("您确定要删除该相册吗？");
                            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The id captured from this row names the album sent to
                                    // deleteGallery.
                                    deleteGallery(id);
                                }
                            });
                            alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            if(!isFinishing()) {
                                alert.show();
                            }
                        }
                    });
                }else{
                    // The icon is hidden explicitly in both fallback branches, so its default
                    // visibility in the item layout does not decide the outcome.
                    holder.image_delete.setVisibility(View.GONE);
                }
            }else{
                holder.image_delete.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public void onClick(View v) {
            // The clicked view's id selects a slot index from 0 to 5, and any other id leaves the
            // index at 0.
            int position = 0;
            switch (v.getId()){
                case R.id.img1:
                    position = 0;
                    break;
                case R.id.img2:
                    position = 1;
                    break;
                case R.id.img3:
                    position = 2;
                    break;
                case R.id.img4:
                    position = 3;
                    break;
                case R.id.img5:
                    position = 4;
                    break;
                case R.id.img6:
                    position = 5;
                    break;
            }
            // The tag set in onBindViewHolder is the row map, so the unchecked cast matches what
            // was stored.
            Map<String,String> tag = (Map<String,String>)v.getTag();
            viewGallery(position,getEffectiveImages(tag));
        }
    }

    /**
     * Offers two choices: item 0 opens the camera through goCapture, and item 1 opens the photo
     * picker through goGallery.
     */
    private void showSourceAlert(){
        CharSequence[] items = new CharSequence[]{"拍照","从相册选取"};
        AlertDialog.Builder alert = new AlertDialog.Builder(CustomerGallery.this);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0){
                    goCapture();
                }
                if(which == 1){
                    goGallery();
                }
            }
        });
        if(!isFinishing()) {
            alert.show();
        }
    }

    /**
     * The output file is created before the camera starts. If creation fails, nothing is launched.
     * The FileProvider authority is the package name, so the manifest must declare a provider with
     * that same authority.
     */
    private void goCapture(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = createImageFile();
        if(photo == null){
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT,FileProvider.getUriForFile(this,getPackageName(),photo));
        // Request code 0 tells onActivityResult to use mCurrentPhotoPath as the single image.
        startActivityForResult(intent,0);
    }

    /**
     * The picker is limited to 6 photos, matching the six image slots an album row can show. Its
     * result comes back under request code 1.
     */
    private void goGallery(){
        Intent intent = new Intent(this, PhotoPickerActivity.class);
        intent.putExtra("select_mode", 1);
        intent.putExtra("max_num", 6);
        startActivityForResult(intent,1);
    }

    /**
     * The selected paths go to CustomerGalleryCreator under request code 2, whose OK result
     * triggers a reload.
     */
    private void goGalleryCreater(final ArrayList<String> imagePaths){
        Intent intent = new Intent(this, CustomerGalleryCreator.class);
        intent.putExtra("VIPCODE",vipcode);
        intent.putStringArrayListExtra("IMAGES",imagePaths);
        startActivityForResult(intent,2);
    }

    /**
     * A delete posts the album id to UP_VIP_IMG_INFO with all six imgpath fields set to empty
     * strings. It replaces the shared params, handler and client used by dataInit.
     */
    private void deleteGallery(final String id){
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在删除相册");

        params  = D.getCommonParams(getApplicationContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        params.put("vipcode",vipcode);
        params.put("id",id);
        // The loop runs i from 0 to 5 and puts imgpath0 through imgpath5, each exactly once.
        for(int i = 0; i < 6; i++){
            if(i == 0){
                params.put("imgpath0","");
            }
            if(i == 1){
                params.put("imgpath1","");
            }
            if(i == 2){
                params.put("imgpath2","");
            }
            if(i == 3){
                params.put("imgpath3","");
            }
            if(i == 4){
                params.put("imgpath4","");
            }
            if(i == 5){
                params.put("imgpath5","");
            }
        }

        // The progress dialog is created for this call only and closed in onFinish, and
        // setCancelable(false) keeps the user from dismissing it mid-request.
        handler = new AsyncHttpResponseHandler(){

            @Override
            public void onStart() {
                super.onStart();
                if(!isFinishing()) {
                    progress.show();
                }
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // On a Ret_flag of "1" the list is reloaded through dataInit. Any other flag calls
                // onFailure(null), so a refused delete shows the same retry dialog as a network
                // error.
                if(D.getSingleKey(content,"Ret_flag").equals("1")){
                    dataInit();
                }else{
                    onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(CustomerGallery.this);
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry calls deleteGallery again with the same id, which builds a new
                        // progress dialog and request.
                        deleteGallery(id);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if(!isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Dismissing the dialog here covers both success and failure.
                progress.dismiss();
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.UP_VIP_IMG_INFO,params,handler);
    }
    /**
     * Any result other than RESULT_OK, such as a cancelled camera or picker, is ignored for every
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != RESULT_OK){
            return;
        }
        if(requestCode == 0){
            final ArrayList<String> imagePaths = new ArrayList<>();
            // The camera wrote to the file named in EXTRA_OUTPUT, so the path saved before launch
            // is the only record of the new photo.
            imagePaths.add(mCurrentPhotoPath);
            goGalleryCreater(imagePaths);
        }
        if(requestCode == 1){
            // The picker returns its selection as a string list under the picker_result extra.
            final ArrayList<String> imagePaths = data.getStringArrayListExtra("picker_result");
            goGalleryCreater(imagePaths);
        }
        if(requestCode == 2){
            // A finished album creation reloads the list from the server so the new album appears.
            dataInit();
        }
    }

    private File createImageFile(){
        //为拍照的图片指定一个存储的路径
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The 14-digit timestamp becomes the file prefix. createTempFile adds its own unique
        // digits before .jpg, so two captures within the same second still get different files.
        String timestamp = timeStampFormat.format(new Date());
        String imageFileName = timestamp;
        // The photo goes into the public DCIM directory rather than app-private storage.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File image = null;
        try {
            image = File.createTempFile(imageFileName,".jpg",storageDir);
        } catch (IOException e) {
            e.printStackTrace();
            // On an IOException the method returns null and leaves mCurrentPhotoPath unchanged,
            // and goCapture then returns without launching the camera.
            return null;
        }
        // The absolute path is recorded before the camera starts, because onActivityResult needs
        // it once the capture returns.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }
}
