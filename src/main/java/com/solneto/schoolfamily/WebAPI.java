/*
 * Builds one request object per server action of the class and family app and returns it to the
 * caller. Each method holds no state of its own; it draws only on the inherited HOST, getPostParam
 * and getHeader. Most methods append plain string fields. Two methods first turn a list of beans
 * into JSON array text. The paged reads send a page size as num and a starting position as offset.
 * The two upload methods return a LibUploadProtocol that carries a list of file parts next to the
 * form fields.
 */
package com.solneto.schoolfamily;

import android.content.Context;

import com.solneto.schoolfamily.bean.PhotoBean;
import com.solneto.schoolfamily.bean.RelativeBean;
import com.norravio.library.net.FormFile;
import com.norravio.library.net.ImageItem;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.net.Param;
import com.norravio.library.util.FLog;
import com.norravio.library.util.Tools;
import com.norravio.library.webapi.LibProtocol;
import com.norravio.library.webapi.LibUploadProtocol;
import com.norravio.library.webapi.LibWebAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static factories for the server calls. Each builds one request for HOST plus a path, starting
 * from getPostParam(context) and getHeader(context) and appending that call's fields. Read calls
 * here pass NetProtocol.CACHE_LEVEL_DISK as the last constructor argument and submit calls pass
 * NetProtocol.CACHE_LEVEL_NONE. Keep that pattern when adding an endpoint.
 */
public class WebAPI extends LibWebAPI {



    /**
     * Lists schools for a region and school type. The three region ids are sent exactly as given.
     * school_type is turned into its decimal text by concatenation, so a type of 2 goes out as
     * "2", the same result String.valueOf would give.
     */
    public static LibProtocol getSchoolList(Context context,
                                            String province_id,
                                            String city_id,
                                            String county_id,
                                            int school_type
    ) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/classes/getSchool",
                getPostParam(context)
                        .append("province_id", province_id)
                        .append("city_id", city_id)
                        .append("county_id", county_id)
                        .append("school_type", "" + school_type),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_DISK
        );
        return lp;
    }


    /**
     * Looks up a single class by class_id. Unlike the other reads in this class, it passes
     * CACHE_LEVEL_NONE.
     */
    public static LibProtocol searchClassById(Context context,
                                              String class_id) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/classes/getClassById",
                getPostParam(context)
                        .append("class_id", class_id),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }

    /**
     * Creates a class under school_id. grade_id is an int converted with String.valueOf, so grade
     * 3 is sent as "3". identity_id is taken here as a String, while applyClass takes it as an
     * int.
     */
    public static LibProtocol createClass(Context context,
                                          String school_id,
                                          int grade_id,
                                          String class_name,
                                          String identity_id) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/classes/subCreatClass",
                getPostParam(context)
                        .append("school_id", school_id)
                        .append("grade_id", String.valueOf(grade_id))
                        .append("class_name", class_name)
                        .append("identity_id", identity_id),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }


    /**
     * Asks to join class_id in the given identity. The int identity_id is converted by
     * concatenation, so 1 becomes "1". message is free text sent unchanged.
     */
    public static LibProtocol applyClass(Context context,
                                         int identity_id,
                                         String class_id,
                                         String message) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/classes/subApplyClass",
                getPostParam(context)
                        .append("identity_id", "" + identity_id)
                        .append("class_id", class_id)
                        .append("message", message),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }

    /**
     * Reads the join request status for class_id. It passes CACHE_LEVEL_NONE, like
     * searchClassById.
     */
    public static LibProtocol checkApplyState(Context context,
                                              String class_id) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/classes/applyClassStatus",
                getPostParam(context)
                        .append("class_id", class_id),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }

    /**
     * Leaves class_id. Only that one field is added to the shared base parameters.
     */
    public static LibProtocol quitClass(Context context,
                                        String class_id) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/classes/subQuitClass",
                getPostParam(context)
                        .append("class_id", class_id),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }

    /**
     * Updates the caller's details within class_id. class_id is always sent, while every other
     * argument is optional and sent only when it carries a value.
     */
    public static LibProtocol editUserInfo(Context context,
                                           String class_id,
                                           String phone,
                                           String verificode,
                                           String relative_name,
                                           String nick,
                                           String subject_name,
                                           String is_head,
                                           ArrayList<RelativeBean> relativeBeans) {
        // Optional fields are collected in a separate Param. This lets each field be added on its
        // own condition. Any value that Tools.isEmptyString flags is left out entirely, so the
        // request never carries a blank field for it.
        Param param = new Param();
        if (!Tools.isEmptyString(phone)) {
            param.append("phone", phone);
        }
        if (!Tools.isEmptyString(verificode)) {
            param.append("verificode", verificode);
        }
        if (!Tools.isEmptyString(relative_name)) {
            param.append("relative_name", relative_name);
        }
        if (!Tools.isEmptyString(nick)) {
            param.append("nick", nick);
        }
        if (!Tools.isEmptyString(subject_name)) {
            param.append("subject_name", subject_name);
        }
        if (!Tools.isEmptyString(is_head)) {
            param.append("is_head", is_head);
        }
        // A null or empty relativeBeans list omits relative_list altogether. Otherwise each bean
        // becomes one JSON object with id, name and phone, in list order.
        if (relativeBeans != null && relativeBeans.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < relativeBeans.size(); i++) {
                RelativeBean  bean = relativeBeans.get(i);
                JSONObject jsonObject = new JSONObject();
                // If a put throws, the exception is only logged. The possibly partial object is
                // still added, so the array keeps the same length as the list.
                try {
                    jsonObject.put("id", bean.id);
                    jsonObject.put("name", bean.name);
                    jsonObject.put("phone", bean.phone);
                } catch (JSONException e) {
                    FLog.w(e);
                }
                jsonArray.put(jsonObject);
            }
            // The whole array travels as one string field. For example, two relatives become the
            // text of a two element array of objects.
            param.append("relative_list", jsonArray.toString());
        }
        // The optional Param is appended after class_id, so only the fields that passed the checks
        // above reach the server.
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/classes/subUserClassInfo",
                getPostParam(context)
                        .append("class_id", class_id)
                        .append(param),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }
  

    /**
     * Pages through the albums of class_id. num is the page size and pos is sent unchanged under
     * the name offset. For example, num 20 and pos 40 send "20" and "40".
     */
    public static LibProtocol getAlbums(Context context,
                                        String class_id,
                                        int num,
                                        int pos
    ) {

        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/photo/getClassAlbum",
                getPostParam(context)
                        .append("class_id", class_id)
                        .append("num", String.valueOf(num))
                        .append("offset", String.valueOf(pos)),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_DISK
        );
        return lp;
    }

    /**
     * Submits album_name for album_id within class_id. All three values are passed as given, with
     * no caching.
     */
    public static LibProtocol editAlbum(Context context,
                                        String class_id,
                                        String album_id,
                                        String album_name
    ) {

        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/photo/subAlbum",
                getPostParam(context)
                        .append("class_id", class_id)
                        .append("album_id", album_id)
                        .append("album_name", album_name),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }

    /**
     * Pages through the comments on photo_id. It uses the same num and offset pair as getAlbums
     * and the disk cache level.
     */
    public static LibProtocol getPhotoComments(Context context,
                                               String photo_id,
                                               int num,
                                               int pos
    ) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/photo/getPhotoComment",
                getPostParam(context)
                        .append("photo_id", photo_id)
                        .append("num", String.valueOf(num))
                        .append("offset", String.valueOf(pos)),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_DISK
        );
        return lp;
    }


    /**
     * Submits a comment on photo_id. comment_id, content and r_user_id are all appended as given,
     * with no checks for empty values.
     */
    public static LibProtocol editPhotoComment(Context context,
                                               String photo_id,
                                               String comment_id,
                                               String content,
                                               String r_user_id
    ) {

        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/photo/subComment",
                getPostParam(context)
                        .append("photo_id", photo_id)
                        .append("comment_id", comment_id)
                        .append("content", content)
                        .append("r_user_id", r_user_id),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }

    /**
     * Pages through the photos of album_id with num and offset, at the disk cache level.
     */
    public static LibProtocol getPhotos(Context context,
                                        String album_id,
                                        int num,
                                        int pos
    ) {


        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/photo/getPhoto",
                getPostParam(context)
                        .append("album_id", album_id)
                        .append("num", String.valueOf(num))
                        .append("offset", String.valueOf(pos)),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_DISK
        );
        return lp;
    }

    /**
     * Deletes several photos from album_id in one request. photoBeans must not be null, because
     * its size is read directly. An empty list sends the array text "[]".
     */
    public static LibProtocol delPhotos(Context context,
                                        String album_id,
                                        ArrayList<PhotoBean> photoBeans
    ) {
        // Only each bean's id goes into the array. Other bean fields are not sent.
        JSONArray jsonArray = new JSONArray();
        for (int i=0; i<photoBeans.size(); i++) {
            PhotoBean bean = photoBeans.get(i);
            // A failure while adding one id is logged and that id is skipped. The loop goes on
            // with the remaining beans.
            try {
                jsonArray.put(bean.id);
            } catch (Exception e) {
                FLog.w(e);
            }

        }
        // The ids travel together as the single photo_list string next to album_id.
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/photo/delBatchPhoto",
                getPostParam(context)
                        .append("album_id", album_id)
                        .append("photo_list", jsonArray.toString()),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }

    /**
     * Reads the bulletin posts of class_id at the disk cache level. It sends no paging fields,
     * unlike getOldPosts.
     */
    public static LibProtocol getPosts(Context context,
                                       String class_id) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/bulletin/getBulletin",
                getPostParam(context)
                        .append("class_id", class_id),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_DISK
        );
        return lp;
    }


    /**
     * Submits post_name for post_id in class_id, passing all three values unchanged with no
     * caching.
     */
    public static LibProtocol editPost(Context context,
                                       String class_id,
                                       String post_id,
                                       String post_name
    ) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/bulletin/subClassBulletin",
                getPostParam(context)
                        .append("class_id", class_id)
                        .append("post_id", post_id)
                        .append("post_name", post_name),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }

    /**
     * Reads the newest bulletin content for class_id relative to post_id. It uses the disk cache
     * level like the other reads.
     */
    public static LibProtocol getNewPost(Context context,
                                         String class_id,
                                         String post_id
    ) {

        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/bulletin/getNewBulletin",
                getPostParam(context)
                        .append("class_id", class_id)
                        .append("post_id", post_id),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_DISK
        );
        return lp;
    }


    /**
     * Pages backwards from post_id within class_id. num and pos go out as num and offset, and
     * post_id is appended last. The order of the fields does not change their names.
     */
    public static LibProtocol getOldPosts(Context context,
                                          String class_id,
                                          String post_id,
                                          int num,
                                          int pos
    ) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/bulletin/getOldBulletin",
                getPostParam(context)
                        .append("class_id", class_id)
                        .append("num", String.valueOf(num))
                        .append("offset", String.valueOf(pos))
                        .append("post_id", post_id),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_DISK
        );
        return lp;
    }


    /**
     * Replaces the content of post_id. The int type is sent as its decimal text, so 1 becomes "1".
     */
    public static LibProtocol editPostContent(Context context,
                                              String class_id,
                                              String post_id,
                                              String post_content,
                                              int type
    ) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/bulletin/modifyBulletin",
                getPostParam(context)
                        .append("class_id", class_id)
                        .append("post_id", post_id)
                        .append("post_content", post_content)
                        .append("type", String.valueOf(type)),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }

    /**
     * Reads the contact list of class_id at the disk cache level.
     */
    public static LibProtocol getUserContacts(Context context,
                                              String class_id
    ) {

        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/classes/getClassContact",
                getPostParam(context)
                        .append("class_id", class_id),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_DISK
        );
        return lp;
    }

    /**
     * Pages through system messages. No class_id is sent, only the shared base parameters plus num
     * and offset.
     */
    public static LibProtocol getSystemMsg(Context context, int num, int pos) {

        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/app/subSystem",
                getPostParam(context)
                        .append("num", String.valueOf(num))
                        .append("offset", String.valueOf(pos)),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_DISK
        );
        return lp;
    }


    /**
     * Pages through the files shared in class_id, with num and offset, at the disk cache level.
     */
    public static LibProtocol getGroupShare(Context context,
                                            String class_id,
                                            int num,
                                            int pos) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/files/subFiles",
                getPostParam(context)
                        .append("class_id", class_id)
                        .append("num", String.valueOf(num))
                        .append("offset", String.valueOf(pos)),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_DISK
        );
        return lp;
    }

    /**
     * Uploads one file to class_id. It returns the wider NetProtocol type because the object is a
     * LibUploadProtocol built from the form fields plus a list of file parts.
     */
    public static NetProtocol uploadFile(Context context, String class_id, String filePath) {
        // The path is logged before any checks, so a null path is logged as the text "null".
        FLog.e("filePath : " + filePath);
        List<FormFile> forms = new ArrayList<>();
        // A null or empty path adds no file part. The request is still built, carrying only
        // class_id.
        if (filePath != null && filePath.length() > 0) {
            // Both Exception and Error from building the part are caught and logged. A bad path
            // then leaves forms empty instead of ending the call with a throw.
            try {
                // The file part is named "file". uploadPhoto uses "photo" instead.
                FormFile fileItem = new FormFile(filePath,"file");
                forms.add(fileItem);
            } catch (Exception e) {
                FLog.w(e);
            } catch (Error er) {
                FLog.w(er);
            }
        }
        NetProtocol up = new LibUploadProtocol(
                context,
                HOST + "/files/upFiles",
                getPostParam(context)
                        .append("class_id", class_id),
                getHeader(context),
                forms,
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return up;
    }

    /**
     * Invites the user with the given phone into class_id in the given identity. identity_id is a
     * String here and is sent unchanged.
     */
    public static LibProtocol invateUser(Context context,
                                         String class_id,
                                         String phone,
                                         String identity_id) {

        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/user/inviteUser",
                getPostParam(context)
                        .append("phone", phone)
                        .append("identity_id", identity_id)
                        .append("class_id", class_id),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }

    /**
     * Deletes the shared file share_file_id from class_id, with no caching.
     */
    public static LibProtocol delFile(Context context,
                                      String class_id,
                                      String share_file_id) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/files/delFiles",
                getPostParam(context)
                        .append("share_file_id", share_file_id)
                        .append("class_id", class_id),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }



    /**
     * Pages through the join requests of class_id with num and offset, at the disk cache level.
     */
    public static LibProtocol getApplyMsg (Context context,
                                           String class_id,
                                           int num,
                                           int pos) {

        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/classes/getAllApplyClass",
                getPostParam(context)
                        .append("class_id", class_id)
                        .append("num", String.valueOf(num))
                        .append("offset", String.valueOf(pos)),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_DISK
        );
        return lp;
    }

    /**
     * Answers the join request apply_id in class_id. The int state is sent as decimal text, and
     * msg is passed unchanged.
     */
    public static LibProtocol dealApplyMsg(Context context,
                                           String class_id,
                                           String apply_id,
                                           int state,
                                           String msg) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/classes/dealClassStatus",
                getPostParam(context)
                        .append("class_id", class_id)
                        .append("apply_id", apply_id)
                        .append("state", String.valueOf(state))
                        .append("msg", msg),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }

    /**
     * Removes the member delete_user_id from the contacts of class_id.
     */
    public static LibProtocol deleteUser(Context context,
                                         String class_id,
                                         String delete_user_id) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/classes/delClassContact",
                getPostParam(context)
                        .append("class_id", class_id)
                        .append("delete_user_id", delete_user_id),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }


    /**
     * Uploads one image into album_id of class_id. It mirrors uploadFile, but builds an ImageItem
     * named "photo". That item can go into a List of FormFile, so ImageItem is a FormFile subtype.
     */
    public static NetProtocol uploadPhoto(Context context,
                                          String class_id,
                                          String album_id,
                                          String bitmapPath) {
        FLog.e("bitmapPath : " + bitmapPath);
        List<FormFile> forms = new ArrayList<>();
        // As in uploadFile, a null or empty path, or a failure building the item, leaves forms
        // empty. Only the two id fields are then sent.
        if (bitmapPath != null && bitmapPath.length() > 0) {
            try {
                ImageItem imgItem = new ImageItem(bitmapPath, "photo");
                forms.add(imgItem);
            } catch (Exception e) {
                FLog.w(e);
            } catch (Error er) {
                FLog.w(er);
            }
        }
        NetProtocol up = new LibUploadProtocol(
                context,
                HOST + "/photo/subUpPhoto",
                getPostParam(context)
                        .append("class_id", class_id)
                        .append("album_id", album_id),
                getHeader(context),
                forms,
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return up;
    }


    /**
     * Reads a count for class_id filtered by state. The int state is sent as its decimal text, at
     * the disk cache level.
     */
    public static LibProtocol getMessageNum(Context context,
                                            String class_id, int state) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/bulletin/getStatusNum",
                getPostParam(context)
                        .append("class_id", class_id)
                        .append("state", String.valueOf(state)),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_DISK
        );
        return lp;
    }


    /**
     * Renames class_id. The name argument is sent under the field name class_name.
     */
    public static LibProtocol editClassName(Context context,
                                            String class_id,
                                            String name) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/classes/subModifyClass",
                getPostParam(context)
                        .append("class_id", class_id)
                        .append("class_name", name),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }

    /**
     * Adds a school. It sends the same region and type fields as getSchoolList plus school_name,
     * with no caching, and the type is converted the same way.
     */
    public static LibProtocol addSchool(Context context,
                                        String province_id,
                                        String city_id,
                                        String county_id,
                                        int school_type,
                                        String school_name) {
        LibProtocol lp = new LibProtocol(
                context,
                HOST + "/classes/subSchool",
                getPostParam(context)
                        .append("province_id", province_id)
                        .append("city_id", city_id)
                        .append("county_id", county_id)
                        .append("school_type", "" + school_type)
                        .append("school_name", school_name),
                getHeader(context),
                true,
                NetProtocol.CACHE_LEVEL_NONE
        );
        return lp;
    }

}
