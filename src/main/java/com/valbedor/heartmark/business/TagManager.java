/*
 * Manages doctor and patient tags on the health service and in the local Tag table, through a
 * lazily created single instance. Each network method first checks connectivity, then builds a
 * JSON body and sends it asynchronously to a path under the "health_service" address. Each one
 * passes a callback that reports back through the caller's DataHandler. A status code of 1 is
 * treated as success; any other code, and any connection error, reaches the handler with null
 * data. getPatientTags also writes the tags it downloads into the database through replaceTags2DB,
 * and the JSON helpers turn tag lists to and from the shape the server and the local store use.
 */
package com.valbedor.heartmark.business;

import android.content.Context;
import android.database.Cursor;

import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.db.DbQueryRunner;
import com.valbedor.heartmark.util.HttpRequestUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import model.Patient;
import model.Tag;
import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.CheckNetUtil;
import util.JSONUtils;
import util.TimeUtil;

public class TagManager {
    private static Logger logger = LoggerFactory.getLogger(InviteManager.class);

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private TagManager() {
    }

    /**
     * Returns the one instance held by TagManagerHolder; the instance is built when the holder
     * class is first loaded, which happens on the first call here.
     */
    public static TagManager getInstance() {
        return TagManagerHolder.manager;
    }

    static class TagManagerHolder {
        static TagManager manager = new TagManager();
    }

    /**
     * Replaces the doctor's own tags on the server with the texts in tagList; only getTagText is
     * sent, so tag ids and counts are ignored. A null list or no network returns without calling
     * dataHandler at all.
     */
    public void updateDoctorTags(Context context, String strDoctorId, List<Tag> tagList,
                                 DataHandler dataHandler) {
        try {
            if (tagList == null)
                return;

            if (!CheckNetUtil.checkNetWork(context))
                return;

            HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
                @Override
                public void onResponse(int statusCode, String reasonPhrase, JSONObject msgData) {
                    // On success the raw response object is handed on; an exception thrown by the
                    // handler is caught and only logged.
                    if (statusCode == 1) {
                        try {
                            if (getDataHandler() != null) {
                                this.dataHandler.onData(statusCode, reasonPhrase, msgData);
                            }
                        } catch (Exception e) {
                            logger.error(e.toString());
                        }

                    } else {
                        if (getDataHandler() != null) {
                            getDataHandler().onData(statusCode, reasonPhrase, null);
                        }
                    }

                }

                @Override
                public void onError(int statusCode, String reasonPhrase, Throwable e) {
                    // http connection error
                    super.onError(statusCode, reasonPhrase, e);
                    logger.error("code=" + String.valueOf(statusCode) + ",resson=" +
                            reasonPhrase);
                    // Connection failures reach the handler with null data, like a non-success
                    // status, so callers test only the status and data.
                    if (getDataHandler() != null) {
                        getDataHandler().onData(statusCode, reasonPhrase, null);
                    }
                }
            };

            String urlService = AppContext.getAppContext().getServiceAddress("health_service");
            String url = urlService + "/v1/doctor/self_tags/batch_update";
            JSONObject jo = new JSONObject();

            JSONUtils.addJSONParam(jo, "doctor_id", strDoctorId);

            JSONArray ja = new JSONArray();
            // The array is attached before it is filled; the loop below adds to the same JSONArray
            // instance that now sits inside jo.
            JSONUtils.addJSONParam(jo, "tags", ja);

            // An empty list still sends a request, with an empty tags array.
            for (int i = 0; i < tagList.size(); i++) {
                ja.put(tagList.get(i).getTagText());
            }

            HttpRequestUtil.sendRequestAsync(url, jo, context, httpServiceHandler);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Sends the full tag-text list for one patient; patient must be non-null, because its id is
     * read when the body is built, and a null patient throws and is only logged.
     */
    public void updatePatientTags(Context context, String strDoctorId, Patient patient,
                                  List<Tag> tagList, DataHandler dataHandler) {
        try {
            if (tagList == null)
                return;

            if (!CheckNetUtil.checkNetWork(context))
                return;

            HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
                @Override
                public void onResponse(int statusCode, String reasonPhrase, JSONObject msgData) {
                    if (statusCode == 1) {
                        try {
                            if (getDataHandler() != null) {
                                // On success the handler gets the same Patient object the caller
                                // passed in, not data parsed from the response.
                                this.dataHandler.onData(statusCode, reasonPhrase, patient);
                            }
                        } catch (Exception e) {
                            logger.error(e.toString());
                        }

                    } else {
                        if (getDataHandler() != null) {
                            getDataHandler().onData(statusCode, reasonPhrase, null);
                        }
                    }

                }

                @Override
                public void onError(int statusCode, String reasonPhrase, Throwable e) {
                    // http connection error
                    super.onError(statusCode, reasonPhrase, e);
                    logger.error("code=" + String.valueOf(statusCode) + ",resson=" +
                            reasonPhrase);
                    if (getDataHandler() != null) {
                        getDataHandler().onData(statusCode, reasonPhrase, null);
                    }
                }
            };

            String urlService = AppContext.getAppContext().getServiceAddress("health_service");
            String url = urlService + "/v1/doctor/patient_tags/batch_update";
            JSONObject jo = new JSONObject();

            JSONUtils.addJSONParam(jo, "doctor_id", strDoctorId);
            JSONUtils.addJSONParam(jo, "patient_id", patient.getPatientId());

            JSONArray ja = new JSONArray();
            JSONUtils.addJSONParam(jo, "tags", ja);

            for (int i = 0; i < tagList.size(); i++) {
                ja.put(tagList.get(i).getTagText());
            }

            HttpRequestUtil.sendRequestAsync(url, jo, context, httpServiceHandler);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Downloads the doctor's tag list, stores it locally under the current user's id and then
     * hands the parsed list to dataHandler.
     */
    public void getPatientTags(Context context, String strDoctorId, DataHandler dataHandler) {
        try {
            if (!CheckNetUtil.checkNetWork(context))
                return;

            HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
                @Override
                public void onResponse(int statusCode, String reasonPhrase, JSONObject msgData) {
                    if (statusCode == 1) {
                        try {
                            // If the response has no "tags" array, jsonTags is null and toString
                            // throws; the exception is logged and the handler is not called.
                            JSONArray jsonTags = msgData.optJSONArray("tags");
                            // The array is turned back into text so parseJsonTags can parse it;
                            // that method returns null for an empty or malformed array, and
                            // replaceTags2DB then returns without writing anything.
                            List<Tag> listTags = parseJsonTags(jsonTags.toString());

                            // The database rows are keyed by the current user's id, not by
                            // strDoctorId, so both are assumed to refer to the same account.
                            long userId = AppContext.getAppContext().getCurrentUser().
                                    getUserInfo().getUserId();
                            // The local store is updated before the handler runs, so a handler
                            // that reads getTagsFromDB already sees the new tags; the boolean
                            // result is not checked.
                            replaceTags2DB(userId, listTags);
                            if (getDataHandler() != null) {
                                this.dataHandler.onData(statusCode, reasonPhrase, listTags);
                            }
                        } catch (Exception e) {
                            logger.error(e.toString());
                        }

                    } else {
                        if (getDataHandler() != null) {
                            getDataHandler().onData(statusCode, reasonPhrase, null);
                        }
                    }

                }

                @Override
                public void onError(int statusCode, String reasonPhrase, Throwable e) {
                    // http connection error
                    super.onError(statusCode, reasonPhrase, e);
                    logger.error("code=" + String.valueOf(statusCode) + ",resson=" +
                            reasonPhrase);
                    if (getDataHandler() != null) {
                        getDataHandler().onData(statusCode, reasonPhrase, null);
                    }
                }
            };

            String urlService = AppContext.getAppContext().getServiceAddress("health_service");
            String url = urlService + "/v1/doctor/patient_tags/list";
            JSONObject jo = new JSONObject();
            JSONUtils.addJSONParam(jo, "doctor_id", strDoctorId);

            HttpRequestUtil.sendRequestAsync(url, jo, context, httpServiceHandler);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Fetches the patients linked to one tag; tagId is sent as a decimal string, for example 12
     * becomes "12".
     */
    public void getPatientsByTag(Context context, String strDoctorId, long tagId, DataHandler<List<Patient>> dataHandler) {
        try {
            if (!CheckNetUtil.checkNetWork(context))
                return;

            HttpServiceHandler<List<Patient>> httpServiceHandler = new HttpServiceHandler<List<Patient>>(dataHandler) {
                @Override
                public void onResponse(int statusCode, String reasonPhrase, JSONObject msgData) {
                    if (statusCode == 1) {
                        try {
                            // parseJsonPatientList returns null when the list is missing, empty or
                            // malformed, so a success status can still arrive with null data.
                            List<Patient> listPatient = parseJsonPatientList(msgData);
                            if (getDataHandler() != null) {
                                this.dataHandler.onData(statusCode, reasonPhrase, listPatient);
                            }
                        } catch (Exception e) {
                            logger.error(e.toString());
                        }

                    } else {
                        if (getDataHandler() != null) {
                            getDataHandler().onData(statusCode, reasonPhrase, null);
                        }
                    }

                }

                @Override
                public void onError(int statusCode, String reasonPhrase, Throwable e) {
                    // http connection error
                    super.onError(statusCode, reasonPhrase, e);
                    logger.error("code=" + String.valueOf(statusCode) + ",resson=" +
                            reasonPhrase);
                    if (getDataHandler() != null) {
                        getDataHandler().onData(statusCode, reasonPhrase, null);
                    }
                }
            };

            String urlService = AppContext.getAppContext().getServiceAddress("health_service");
            String url = urlService + "/v1/doctor/patient_tags/relation_patients/list";
            JSONObject jo = new JSONObject();
            JSONUtils.addJSONParam(jo, "doctor_id", strDoctorId);
            JSONUtils.addJSONParam(jo, "tag_id", String.valueOf(tagId));

            HttpRequestUtil.sendRequestAsync(url, jo, context, httpServiceHandler);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Creates or renames a tag and sets which patients carry it; the handler receives a Tag built
     * from the response's "tag" object.
     */
    public void updateTagText(Context context, String strDoctorId, Tag tag, List<String> patientIdList, DataHandler<Tag> dataHandler) {
        try {
            if (!CheckNetUtil.checkNetWork(context))
                return;

            HttpServiceHandler<Tag> httpServiceHandler = new HttpServiceHandler<Tag>(dataHandler) {
                @Override
                public void onResponse(int statusCode, String reasonPhrase, JSONObject msgData) {
                    if (statusCode == 1) {
                        try {
                            if (getDataHandler() != null) {
                                Tag tagNew = new Tag();
                                // With a null response body the handler gets null, but a body that
                                // lacks a "tag" object results in no handler call at all.
                                if (msgData != null) {
                                    JSONObject json = msgData.optJSONObject("tag");
                                    if (json != null) {
                                        // Only id, text and patient count are filled; creator,
                                        // creation time and deleted flag stay at the Tag defaults.
                                        tagNew.setTagId(json.optInt("tag_id"));
                                        tagNew.setTagText(json.optString("tag_text"));
                                        tagNew.setPatientCount(json.optInt("patient_count"));
                                        this.dataHandler.onData(statusCode, reasonPhrase, tagNew);
                                    }
                                } else {
                                    this.dataHandler.onData(statusCode, reasonPhrase, null);
                                }
                            }
                        } catch (Exception e) {
                            logger.error(e.toString());
                        }

                    } else {
                        if (getDataHandler() != null) {
                            getDataHandler().onData(statusCode, reasonPhrase, null);
                        }
                    }

                }

                @Override
                public void onError(int statusCode, String reasonPhrase, Throwable e) {
                    // http connection error
                    super.onError(statusCode, reasonPhrase, e);
                    logger.error("code=" + String.valueOf(statusCode) + ",resson=" +
                            reasonPhrase);
                    if (getDataHandler() != null) {
                        getDataHandler().onData(statusCode, reasonPhrase, null);
                    }
                }
            };

            String urlService = AppContext.getAppContext().getServiceAddress("health_service");
            String url = urlService + "/v1/doctor/patient_tags/update";
            JSONObject jo = new JSONObject();

            JSONUtils.addJSONParam(jo, "doctor_id", strDoctorId);
            // A tag id of 0 is sent as an empty string instead of "0"; any other id goes as its
            // decimal text.
            JSONUtils.addJSONParam(jo, "tag_id", tag.getTagId() == 0 ? "" : String.valueOf(tag.getTagId()));
            JSONUtils.addJSONParam(jo, "tag_text", tag.getTagText());

            JSONArray ja = new JSONArray();
            JSONUtils.addJSONParam(jo, "patient_ids", ja);

            // A null patientIdList still sends an empty patient_ids array rather than leaving the
            // key out.
            if (patientIdList != null) {
                for (int i = 0; i < patientIdList.size(); i++) {
                    ja.put(patientIdList.get(i));
                }
            }

            HttpRequestUtil.sendRequestAsync(url, jo, context, httpServiceHandler);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Writes every tag in one transaction, stamping each row with createId as creator and the
     * current adjusted time as creation time. Returns true for a null or empty list without
     * opening a transaction, and false if any write throws.
     */
    public boolean replaceTags2DB(long createId, List<Tag> tagList) {
        if ((tagList == null) || (tagList.size() <= 0))
            return true;

        DbQueryRunner queryRunner = DbQueryRunner.getInstance();
        try {
            // The loop runs inside one transaction, so a failure part way through does not leave
            // only some of the rows written.
            queryRunner.beginTransaction();

            for (int i = 0; i < tagList.size(); i++) {
                Tag tag = tagList.get(i);
                // REPLACE overwrites a row whose unique key matches, so calling this again with
                // the same tags replaces their rows instead of adding duplicates.
                String sql = "REPLACE into Tag (TagId, CreatorId, CreatedTime, " +
                        "TagText, IsDeleted, TaggedUserCount)  values(?,?,?,?,?,?)";
                Object[] params = {
                        tag.getTagId(), createId, new Date(TimeUtil.getAdjustDateTimeVal(TimeUtil.toUTC(new Date(System.currentTimeMillis())).getTime())),
                        tag.getTagText(), false, tag.getPatientCount()};
                queryRunner.update(sql, params);
            }

            // Reached only after every row is written, so an exception skips the success mark
            // before endTransaction closes the transaction.
            queryRunner.setTransactionSuccessful();
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return false;
        } finally {
            // In finally so the transaction is ended on both the success path and the error path,
            // including after the return false above.
            queryRunner.endTransaction();
        }

        return true;
    }

    /**
     * Inserts one tag text with no TagId, leaving the id to the table, and no TaggedUserCount;
     * dataHandler is never used. Returns true if the insert ran and false if it threw.
     */
    public boolean addTags2DB(long createId, String tag, DataHandler dataHandler) {
        try {
            DbQueryRunner queryRunner = DbQueryRunner.getInstance();
            //This is a datetime that has been adjusted
            String sql = "INSERT INTO Tag (CreatorId, CreatedTime, " +
                    "TagText, IsDeleted)  values(?,?,?,?)";
            Object[] params = {
                    createId, new Date(TimeUtil.getAdjustDateTimeVal(TimeUtil.toUTC(new Date(System.currentTimeMillis())).getTime())),
                    tag, false};
            queryRunner.update(sql, params);

            return true;
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }

        return false;
    }

    /**
     * Reads the largest TagId in the Tag table. Returns -1 when the query throws or does not yield
     * exactly one row.
     */
    public int getLastTagId() {
        try {
            DbQueryRunner queryRunner = DbQueryRunner.getInstance();
            String sql = "SELECT max(TagId) as TagId from Tag";
            String[] params = new String[0];
            List<Object> listTagId = queryRunner.query(sql, new DbQueryRunner.RowHandler() {
                @Override
                public Object handle(Cursor c) {
                    return c.getInt(c.getColumnIndex("TagId"));
                }
            }, params);

            if (listTagId != null && listTagId.size() == 1) {
                // The row value is boxed by the row handler, so it is turned back into an int by
                // parsing its text.
                return Integer.parseInt(listTagId.get(0).toString());
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }

        return -1;
    }

    /**
     * Loads every local tag created by createId, whatever its IsDeleted value. Returns null both
     * when none exist and when the query fails, never an empty list.
     */
    public List<Tag> getTagsFromDB(long createId) {
        try {
            DbQueryRunner queryRunner = DbQueryRunner.getInstance();
            String sql = "SELECT * from Tag Where CreatorId=?";
            String[] params = {String.valueOf(createId)};
            List listTag = queryRunner.query(sql, new DbQueryRunner.RowHandler() {
                @Override
                public Object handle(Cursor c) {
                    Tag tag = new Tag();
                    tag.setTagId(c.getLong(c.getColumnIndex("TagId")));
                    tag.setCreatorId(c.getLong(c.getColumnIndex("CreatorId")));
                    String dateString = c.getString(c.getColumnIndex("CreatedTime"));
                    // A null or empty CreatedTime leaves the tag's created time unset instead of
                    // passing it to the parser.
                    if (dateString != null && !dateString.isEmpty()) {
                        tag.setCreatedTime(TimeUtil.getUtcDateTime(dateString));
                    }

                    tag.setTagText(c.getString(c.getColumnIndex("TagText")));
                    // IsDeleted is read as text and parsed with Boolean.valueOf, which yields true
                    // only for the text "true" in any letter case; every other value gives false.
                    tag.setDeleted(Boolean.valueOf(c.getString(c.getColumnIndex("IsDeleted"))));

                    tag.setPatientCount(c.getInt(c.getColumnIndex("TaggedUserCount")));

                    return tag;
                }
            }, params);

            if (listTag.isEmpty())
                return null;

            return listTag;
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }

        return null;
    }

    /**
     * Deletes the row with the given id; the id is a long, so it is built into the SQL text
     * directly. Returns false only if the delete throws; deleting an id that is not present still
     * returns true.
     */
    public boolean deleteTagFromDBbyTagId(long tagId) {
        try {
            DbQueryRunner queryRunner = DbQueryRunner.getInstance();
            String sql = "DELETE FROM Tag WHERE TagId=" + tagId;
            queryRunner.update(sql, new Object[0]);
            logger.debug("clearChatHistoryBySession");

            return true;
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }

        return false;
    }

    /**
     * Deletes every row with exactly this text, so duplicate texts from several creators all go at
     * once.
     */
    public boolean deleteTagFromDBbyTagText(String tagText) {
        try {
            DbQueryRunner queryRunner = DbQueryRunner.getInstance();
            String sql = "DELETE FROM Tag WHERE TagText=?";
            queryRunner.update(sql, new Object[]{tagText});
            logger.debug("clearChatHistoryBySession");

            return true;
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }

        return false;
    }

    /**
     * Serialises tags to a JSON array text; an empty list gives "" rather than "[]", and a null
     * list throws because it is not checked.
     */
    public String generateJsonTags(List<Tag> tagList) {
        if (tagList.size() == 0)
            return "";

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < tagList.size(); i++) {
            try {
                JSONObject jsonTags = new JSONObject();
                // tag_id is written as a string and patient_count as a number; parseJsonTags reads
                // both with optString, so either form is read back. For example, a tag with id 5,
                // text "a" and count 3 becomes {"tag_id":"5","tag_text":"a","patient_count":3}.
                jsonTags.put("tag_id", String.valueOf(tagList.get(i).getTagId()));
                jsonTags.put("tag_text", tagList.get(i).getTagText());
                jsonTags.put("patient_count", tagList.get(i).getPatientCount());
                jsonArray.put(jsonTags);
            } catch (Exception e) {
                logger.error(e.getMessage().toString());
            }
        }

        return jsonArray.toString();
    }

    /**
     * Parses a server or stored tag array such as [{"tag_id":"7","tag_text":"x"}] into Tag
     * objects, here id 7, text "x" and count 0. Returns null for an empty array and for any
     * malformed element, so a single bad entry loses the whole list.
     */
    public List<Tag> parseJsonTags(String jsonTag) {
        try {
            List<Tag> listTags = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(jsonTag);
            if ((jsonArray == null) || (jsonArray.length() <= 0))
                return null;

            for (int i = 0; i < jsonArray.length(); i++) {
                // The cast throws if an element is not an object, which sends the method to the
                // null result below.
                JSONObject elem = (JSONObject) jsonArray.get(i);
                String tagId = elem.optString("tag_id");
                String tagText = elem.optString("tag_text");
                String taggedUserCount = elem.optString("patient_count");

                Tag tag = new Tag();
                // tag_id must be numeric text; a missing tag_id becomes an empty string, parseInt
                // throws on it, and the whole parse returns null.
                tag.setTagId(Integer.parseInt(tagId));
                tag.setTagText(tagText);
                // A missing patient_count becomes an empty string through optString and maps to 0
                // instead of failing.
                if (!taggedUserCount.isEmpty())
                    tag.setPatientCount(Integer.parseInt(taggedUserCount));
                else
                    tag.setPatientCount(0);

                listTags.add(tag);
            }

            return listTags;
        } catch (Exception e) {
            // malformed input yields null
        }

        return null;
    }

    /**
     * Parses a plain array of tag texts, giving each tag its index as the id. For example,
     * ["a","b"] gives (0,"a") and (1,"b"), and an empty array gives null.
     */
    public List<Tag> parseStringTags(String jsonTag) {
        try {
            List<Tag> listTags = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(jsonTag);
            if ((jsonArray == null) || (jsonArray.length() <= 0))
                return null;

            for (int i = 0; i < jsonArray.length(); i++) {
                Tag tag = new Tag();
                tag.setTagId(i);
                // Non-string elements are turned into their text form, so [1] gives a tag with the
                // text "1".
                tag.setTagText(jsonArray.get(i).toString());
                listTags.add(tag);
            }

            return listTags;
        } catch (Exception e) {
            // malformed input yields null
        }

        return null;
    }

    /**
     * Builds Patient objects from the "patients" array of a response. A null object or a missing
     * or empty array gives null, not an empty list.
     */
    private List<Patient> parseJsonPatientList(JSONObject jsonObject) {
        try {
            if (jsonObject == null)
                return null;

            JSONArray ja = jsonObject.optJSONArray("patients");
            if (ja == null)
                return null;

            if (ja.length() <= 0)
                return null;

            List<Patient> listPatient = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                // An element that is not an object makes joElem null, and the next field read
                // throws; the exception is logged and the method returns null for the whole list.
                JSONObject joElem = ja.optJSONObject(i);
                Patient patient = new Patient();
                // User fields are written through the object returned by getUserInfo; nothing is
                // set back on the patient afterwards.
                UserInfo userInfo = patient.getUserInfo();
                userInfo.setUserId(joElem.optLong("original_id"));
                patient.setPatientId(joElem.optString("patient_id"));
                // A patient without a "tags" array makes optJSONArray return null, toString then
                // throws, and the whole list comes back as null.
                patient.setJsonTags(joElem.optJSONArray("tags").toString());
                patient.setProfilePicOriginalId(joElem.optString("profile_picture_original_id"));
                userInfo.setNickName(joElem.optString("nick_name"));
                userInfo.setProfilePictureThumbnailId(joElem.optString("profile_picture_thumbnail_id"));
                userInfo.setAge(joElem.optInt("age"));
                userInfo.setGender(joElem.optInt("gender"));
                // mobile is read as a long, and optLong gives 0 when the field is missing or not
                // numeric.
                userInfo.setMobile(joElem.optLong("mobile"));
                userInfo.setLocationCode(joElem.optString("location_code"));
                userInfo.setAlpha(joElem.optString("alpha"));
                listPatient.add(patient);
            }
            return listPatient;
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        return null;
    }
}
