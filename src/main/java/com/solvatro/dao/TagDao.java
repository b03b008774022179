/*
 * Reads and writes tag rows and their note links in the local database, keeping version counters
 * that drive syncing with a server. Each data method opens its own transaction on the inherited
 * db. It turns cursor rows into column maps and then into beans through the BaseDao helpers, and
 * ends the transaction in finally so the cursor and transaction are released on every path. Edits
 * raise a tag's curSynVer or subCurSynVer and a user's tagShareCurVer. The "new" mode of
 * getTagList(User, String) picks tags whose current counter is ahead of its last one, and
 * setServerTags copies current into last so those tags stop being picked. Exceptions are printed
 * and turned into null, an empty or partial result, or false.
 */
package com.solvatro.dao;

import android.content.Context;
import android.database.Cursor;

import com.solvatro.entity.BaseBean;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.NoteTag;
import com.solvatro.entity.Tag;
import com.solvatro.entity.User;
import com.solvatro.util.MyDateAndTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 数据库操作类
 */
public class TagDao extends BaseDao {

    public TagDao(Context context) {
        super(context);
    }

    /**
     * 获取标签信息
     *
     * @param tag
     * @return
     */
    public Tag getTag(Tag tag) {
        // Reads run inside a transaction too; setTransactionSuccessful is reached only when
        // nothing threw, and endTransaction in finally closes the transaction either way.
        db.beginTransaction();
        Cursor cursor = null;
        Tag queryTag = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select * from " + BaseBean.TAG + " where 1=1 and isDel=0");
            String[] args = null;
            // 设置查询条件
            if (tag != null && tag.getTagID() != null && !tag.getTagID().equals("")) {
                sb.append(" and tagID = ?");
                args = new String[]{tag.getTagID()};
            }
            cursor = db.rawQuery(sb.toString(), args);
            // Only the first row is mapped; if no row matches, queryTag stays null and null is
            // returned.
            if (cursor.moveToFirst()) {
                HashMap<String, String> columns = super.cursorToBean1(cursor);
                queryTag = new Tag();
                columnToField(queryTag, columns);

            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭光标
            if (cursor != null) {
                cursor.close();
            }
            // 结束事务
            db.endTransaction();
        }
        return queryTag;
    }

    /**
     * 获取标签信息
     *
     * @param tagName
     * @return
     */
    public Tag getTagByName(String tagName) {
        db.beginTransaction();
        Cursor cursor = null;
        Tag queryTag = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select * from " + BaseBean.TAG + " where 1=1 and isDel=0");
            String[] args = null;
            // 设置查询条件
            if (tagName != null && !tagName.equals("")) {
                sb.append(" and tagName = ?");
                args = new String[]{tagName};
            }
            cursor = db.rawQuery(sb.toString(), args);
            if (cursor.moveToFirst()) {
                HashMap<String, String> columns = super.cursorToBean1(cursor);
                queryTag = new Tag();
                columnToField(queryTag, columns);

            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭光标
            if (cursor != null) {
                cursor.close();
            }
            // 结束事务
            db.endTransaction();
        }
        return queryTag;
    }

    /**
     * 获取标签列表接口
     *
     * @param tag
     * @return
     */
    public List<Tag> getTagList(Tag tag) {
        db.beginTransaction();
        Cursor cursor = null;
        List<Tag> TagList = new ArrayList<Tag>();
        try {
            StringBuilder sb = new StringBuilder();
            // The correlated subquery counts the NOTETAG rows that point at each tag and returns
            // the count as linkCount; a tag with no links gets 0.
            sb.append("select *,(select count(1) from " + BaseBean.NOTETAG + " b where b.tagID = a.tagID) as linkCount from " + BaseBean.TAG + " a where 1=1 and isDel=0");
            String[] args = null;
            // A null tag lists the non-deleted tags of every user; otherwise only the given tag's
            // userID is used and its other fields are ignored.
            if (tag != null) {
                sb.append(" and userID = ?");
                args = new String[]{tag.getUserID()};
            }
            // Replacing 'T' with a space lets a createDate stored with 'T' between date and time
            // sort as text alongside one stored with a space.
            sb.append(" order by REPLACE(createDate,'T',' ')");
            // 执行SQL语句
            cursor = db.rawQuery(sb.toString(), args);
            List<HashMap<String, String>> list = super.cursorToBeanList(cursor);
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, String> columns = list.get(i);
                Tag eneity = new Tag();
                // linkCount is present on every row because count(1) always yields a number, so
                // parseInt receives a digit string.
                eneity.setLinkCount(Integer.parseInt(columns.get("linkCount")));
                columnToField(eneity, columns);
                TagList.add(eneity);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭光标
            if (cursor != null) {
                cursor.close();
            }
            // 结束事务
            db.endTransaction();
        }
        // If an exception is thrown midway, the list holds the tags added before it.
        return TagList;
    }

    /**
     * 编辑标签接口
     *
     * @param tag
     * @param editList
     * @return
     */
    public boolean updateTags(Tag tag, Set<NoteInfo> editList) {
        // Link inserts, the tag update and the user's version bump share one transaction,
        // committed only when flag is still true at the end, so a failure at any step rolls all of
        // them back.
        db.beginTransaction();
        Cursor cursor = null;
        boolean flag = false;
        try {
            boolean sync = true;
            if (editList != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("select * from " + BaseBean.NOTETAG + " where 1=1");
                sb.append(" and noteID=? and tagID=?");
                // Each note is checked first so an existing (noteID, tagID) link is not inserted
                // twice; the previous cursor is closed before the variable is reused.
                for (NoteInfo note : editList) {
                    if (cursor != null) { cursor.close(); }
                    cursor = db.rawQuery(sb.toString(), new String[]{note.getNoteID(), tag.getTagID()});
                    if (cursor.getCount() <= 0) {
                        NoteTag noteTag = new NoteTag();
                        noteTag.setNoteTagID(UUID.randomUUID().toString());
                        noteTag.setNoteID(note.getNoteID());
                        noteTag.setTagID(tag.getTagID());
                        sync = super.insertBybean(noteTag, BaseBean.NOTETAG);
                        // The first failed insert stops the loop and leaves sync false, which
                        // skips every later step.
                        if (!sync) {
                            break;
                        }
                    }
                }
            }
            flag = sync;
            // subCurSynVer rises by one whenever no insert failed, even when editList is null or
            // every link already existed and nothing was inserted.
            if (flag) {
                tag.setSubCurSynVer(tag.getSubCurSynVer() + 1);
            }
            // Because of the short-circuit, updateBybean is not called when a link insert failed.
            flag = flag && super.updateBybean(tag, BaseBean.TAG, "tagID");
            if (flag) {
                if (cursor != null) { cursor.close(); }
                // The bump goes to the row with isLogin = 1, not to the tag's owner; if no such
                // row exists, flag keeps its value and the transaction still commits.
                cursor = db.rawQuery("select * from " + BaseBean.USER + " where isLogin = 1", null);
                if (cursor.moveToFirst()) {
                    HashMap<String, String> columns = super.cursorToBean1(cursor);
                    User user = new User();
                    columnToField(user, columns);
                    user.setTagShareCurVer(user.getTagShareCurVer() + 1);
                    // A failed user update makes flag false, so the transaction is not committed.
                    flag = super.updateBybean(user, BaseBean.USER, "userID");
                }
            }
            if (flag) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Since setTransactionSuccessful was not reached, endTransaction rolls back the work
            // done before the exception.
            flag = false;
        } finally {
            // 关闭光标
            if (cursor != null) {
                cursor.close();
            }
            // 结束事务
            db.endTransaction();
        }
        return flag;
    }

    /**
     * 新增标签接口
     *
     * @param tag
     * @param editList
     * @return
     */
    public boolean addTags(Tag tag, Set<NoteInfo> editList) {
        db.beginTransaction();
        Cursor cursor = null;
        boolean flag = false;
        try {
            // Any tagID and counters the caller set on tag are overwritten; the new tagID stays on
            // the passed object, so the caller can read it after the call.
            tag.setCreateDate(MyDateAndTime.nowTimeStr());
            tag.setCurSynVer(1);
            tag.setIsDel(0);
            tag.setLastSynVer(0);
            tag.setSubCurSynVer(1);
            tag.setSubLastSynVer(0);
            tag.setTagID(UUID.randomUUID().toString());
            // The tag is inserted with curSynVer 1 and lastSynVer 0, so getTagList(User, "new")
            // selects it until setServerTags records it.
            flag = super.insertBybean(tag, BaseBean.TAG);
            if (flag) {
                // Unlike the edit methods, the user row is found by the tag's userID, and the
                // result of this update does not affect flag.
                cursor = db.rawQuery("select * from " + BaseBean.USER + " where userID = ?", new String[]{tag.getUserID()});
                if (cursor.moveToFirst()) {
                    HashMap<String, String> columns = super.cursorToBean1(cursor);
                    User user = new User();
                    columnToField(user, columns);
                    user.setTagShareCurVer(user.getTagShareCurVer() + 1);
                    super.updateBybean(user, BaseBean.USER, "userID");
                }
                boolean sync = true;
                if (editList != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("select * from " + BaseBean.NOTETAG + " where 1=1");
                    sb.append(" and noteID=? and tagID=?");
                    // Same check-then-insert loop as in updateTags, reusing the cursor after
                    // closing the previous one.
                    for (NoteInfo note : editList) {
                        if (cursor != null) { cursor.close(); }
                        cursor = db.rawQuery(sb.toString(), new String[]{note.getNoteID(), tag.getTagID()});
                        if (cursor.getCount() <= 0) {
                            NoteTag noteTag = new NoteTag();
                            noteTag.setNoteTagID(UUID.randomUUID().toString());
                            noteTag.setNoteID(note.getNoteID());
                            noteTag.setTagID(tag.getTagID());
                            sync = super.insertBybean(noteTag, BaseBean.NOTETAG);
                            if (!sync) {
                                break;
                            }
                        }
                    }
                }
                flag = sync;
                if (flag) {
                    // On success subCurSynVer goes from 1 to 2, so a new tag ends with
                    // subCurSynVer 2 against subLastSynVer 0; the return value of this update does
                    // not decide the commit.
                    tag.setSubCurSynVer(tag.getSubCurSynVer() + 1);
                    updateBybean(tag, BaseBean.TAG, "tagID");
                    db.setTransactionSuccessful();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        } finally {
            // 关闭光标
            if (cursor != null) {
                cursor.close();
            }
            // 结束事务
            db.endTransaction();
        }
        return flag;
    }

    /**
     * 删除标签接口
     *
     * @param editTag
     * @return
     */
    public boolean delete(Tag editTag) {
        Cursor cursor = null;
        db.beginTransaction();
        boolean flag = false;
        try {
            // Links are removed through delete; subCurSynVer is bumped only when it reports
            // removed rows.
            if (db.delete(BaseBean.NOTETAG, "tagID = ?", new String[]{editTag.getTagID()}) > 0) {
                editTag.setSubCurSynVer(editTag.getSubCurSynVer() + 1);
            }
            // curSynVer always rises by one, even when no links were removed; a tag with three
            // links, curSynVer 4 and subCurSynVer 2 is written back with 5 and 3.
            editTag.setCurSynVer(editTag.getCurSynVer() + 1);
            // The row is written from editTag as passed, so its isDel value comes from the caller;
            // this method does not set isDel itself.
            flag = super.updateBybean(editTag, BaseBean.TAG, "tagID");
            if (flag) {
                // Same logged-in-user bump as in updateTags; the commit happens only if the tag
                // and user updates both return true.
                cursor = db.rawQuery("select * from " + BaseBean.USER + " where isLogin = 1", null);
                if (cursor.moveToFirst()) {
                    HashMap<String, String> columns = super.cursorToBean1(cursor);
                    User user = new User();
                    columnToField(user, columns);
                    user.setTagShareCurVer(user.getTagShareCurVer() + 1);
                    flag = super.updateBybean(user, BaseBean.USER, "userID");
                }
            }
            if (flag) {
                db.setTransactionSuccessful();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            flag = false;
        } finally {
            // 关闭光标
            if (cursor != null) {
                cursor.close();
            }
            // 结束事务
            db.endTransaction();
        }
        return flag;
    }

    /**
     * 解除标签绑定
     * @param editTag
     * @param noteInfo
     * @return
     */
    public boolean deleteTagInfo(Tag editTag, NoteInfo noteInfo) {
        Cursor cursor = null;
        db.beginTransaction();
        boolean flag = false;
        try {
            // Only the one link between this tag and this note is removed, and subCurSynVer rises
            // only when that link existed.
            if (db.delete(BaseBean.NOTETAG, "tagID =? and noteID=?", new String[]{editTag.getTagID(), noteInfo.getNoteID()}) > 0) {
                editTag.setSubCurSynVer(editTag.getSubCurSynVer() + 1);
            }
            // As in delete, curSynVer and the logged-in user's tagShareCurVer are raised even when
            // no link was found.
            editTag.setCurSynVer(editTag.getCurSynVer() + 1);
            flag = super.updateBybean(editTag, BaseBean.TAG, "tagID");
            if (flag) {
                cursor = db.rawQuery("select * from " + BaseBean.USER + " where isLogin = 1", null);
                if (cursor.moveToFirst()) {
                    HashMap<String, String> columns = super.cursorToBean1(cursor);
                    User user = new User();
                    columnToField(user, columns);
                    user.setTagShareCurVer(user.getTagShareCurVer() + 1);
                    flag = super.updateBybean(user, BaseBean.USER, "userID");
                }
            }
            if (flag) {
                db.setTransactionSuccessful();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            flag = false;
        } finally {
            // 关闭光标
            if (cursor != null) {
                cursor.close();
            }
            // 结束事务
            db.endTransaction();
        }
        return flag;
    }

    /**
     * 获取同步版本标签
     *
     * @param loginUser
     * @param syncMode(all,new)
     * @return
     */
    public List<Tag> getTagList(User loginUser, String syncMode) {
        db.beginTransaction();
        Cursor cursor = null;
        List<Tag> tags = null;
        try {
            StringBuilder sb = new StringBuilder();
            // There is no isDel filter here, so soft-deleted tags are included in the result.
            sb.append("select * from " + BaseBean.TAG + " a where 1=1 and userID = ?");
            // syncMode is only compared with "new"; any other non-null value, such as "all",
            // returns every tag of the user, and a null syncMode throws inside the try so the
            // method returns null.
            if (syncMode.equals("new")) {
                // A tag is kept when either counter pair shows a change; for example curSynVer 3
                // with lastSynVer 3 but subCurSynVer 2 with subLastSynVer 1 is kept for its link
                // change.
                sb.append(" and (curSynVer>lastSynVer");
                sb.append(" or subCurSynVer>subLastSynVer)");
            }
            sb.append(" order by REPLACE(createDate,'T',' ')");
            // 执行SQL语句
            cursor = db.rawQuery(sb.toString(), new String[]{loginUser.getUserID()});
            List<HashMap<String, String>> list = super.cursorToBeanList(cursor);
            tags = new ArrayList<Tag>();
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, String> columns = list.get(i);
                Tag eneity = new Tag();
                columnToField(eneity, columns);
                tags.add(eneity);
            }
            for (Tag tag : tags) {
                sb = new StringBuilder();
                sb.append("select * from " + BaseBean.NOTETAG + " where 1=1");
                sb.append(" and tagID = ?");
                if (syncMode.equals("new")) {
                    // In "new" mode links are loaded only for tags whose link counters differ; a
                    // tag selected only for its curSynVer keeps whatever noteTags a fresh Tag
                    // starts with.
                    if (tag.getSubLastSynVer() != tag.getSubCurSynVer()) {
                        if (cursor != null) { cursor.close(); }
                        cursor = db.rawQuery(sb.toString(), new String[]{tag.getTagID()});
                        List<HashMap<String, String>> groupList = super.cursorToBeanList(cursor);
                        List<NoteTag> noteTagList = new ArrayList<NoteTag>();
                        for (int i = 0; i < groupList.size(); i++) {
                            HashMap<String, String> groupColumns = groupList.get(i);
                            NoteTag group = new NoteTag();
                            columnToField(group, groupColumns);
                            noteTagList.add(group);
                        }
                        tag.setNoteTags(noteTagList);
                    }
                } else {
                    // In every other mode each tag gets its full link list, an empty list when it
                    // has none.
                    if (cursor != null) { cursor.close(); }
                    cursor = db.rawQuery(sb.toString(), new String[]{tag.getTagID()});
                    List<HashMap<String, String>> groupList = super.cursorToBeanList(cursor);
                    List<NoteTag> groups = new ArrayList<NoteTag>();
                    for (int i = 0; i < groupList.size(); i++) {
                        HashMap<String, String> groupColumns = groupList.get(i);
                        NoteTag group = new NoteTag();
                        columnToField(group, groupColumns);
                        groups.add(group);
                    }
                    tag.setNoteTags(groups);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭光标
            if (cursor != null) {
                cursor.close();
            }
            // 结束事务
            db.endTransaction();
        }
        // null is returned when an exception occurs before the list is created; after that, the
        // tags mapped so far are returned.
        return tags;
    }

    /**
     * 设置服务器同步的标签数据
     *
     * @param loginUser
     * @param tags
     * @return
     */
    public boolean setServerTags(User loginUser, List<Tag> tags) {
        Cursor cursor = null;
        boolean flag = false;
        db.beginTransaction();
        try {
            // Links are deleted before the tags because this subquery finds the user's tagIDs in
            // TAG; in the reverse order those links would be left behind.
            String delSql = "tagID in(select tagID from " + BaseBean.TAG + " where userID = ?)";
            db.delete(BaseBean.NOTETAG, delSql, new String[]{loginUser.getUserID()});
            delSql = "userID = ?";
            db.delete(BaseBean.TAG, delSql, new String[]{loginUser.getUserID()});
            for (Tag tag : tags) {
                // Each server tag is stored with last counters equal to current ones, so
                // getTagList(User, "new") skips it until a later local edit raises a current
                // counter.
                tag.setSubLastSynVer(tag.getSubCurSynVer());
                tag.setLastSynVer(tag.getCurSynVer());
                // Insert results are not checked, and links are stored as given, with their own
                // noteTagIDs.
                insertBybean(tag, BaseBean.TAG);
                // 保存笔记标签数据
                if (tag.getNoteTags() != null && tag.getNoteTags().size() > 0) {
                    for (NoteTag noteTag : tag.getNoteTags()) {
                        insertBybean(noteTag, BaseBean.NOTETAG);
                    }
                }
            }
            // 更新用户标签同步版本
            cursor = db.rawQuery("select * from " + BaseBean.USER + " where userID=?", new String[]{loginUser.getUserID()});
            User user = null;
            if (cursor.moveToFirst()) {
                HashMap<String, String> columns = super.cursorToBean1(cursor);
                user = new User();
                columnToField(user, columns);
            }
            // If no user row matched, user is still null and this line throws, which skips
            // setTransactionSuccessful, rolls back the deletes and inserts, and returns false.
            user.setTagShareCurVer(loginUser.getTagShareCurVer());
            // Both tag-share counters take loginUser's current value, marking the user's tag set
            // as matching the server.
            user.setTagShareLastVer(loginUser.getTagShareCurVer());
            flag = super.updateBybean(user, BaseBean.USER, "userID");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        } finally {
            // 关闭光标
            if (cursor != null) {
                cursor.close();
            }
            // 结束事务
            db.endTransaction();
        }
        return flag;
    }

    /**
     * 获取标签数目
     * @param loginUser
     * @return
     */
    public Long getTagCount(User loginUser) {
        db.beginTransaction();
        Cursor cursor = null;
        Long tagNum = 0L;
        try {
            // Only non-deleted tags of the user are counted; the table name is written literally
            // here rather than taken from BaseBean.TAG.
            String sql="select count(*) from Tag where userID = ? and isDel=0";
            // 执行SQL语句
            cursor = db.rawQuery(sql, new String[]{loginUser.getUserID()});
            // count(*) always yields one row, so moveToFirst succeeds even for a user with no tags
            // and the result is 0.
            cursor.moveToFirst();
            tagNum=cursor.getLong(0);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭光标
            if (cursor != null) {
                cursor.close();
            }
            // 结束事务
            db.endTransaction();
        }
        // 0 is also returned when the query throws.
        return tagNum;
    }


    /**
     * 根据条件查询标签列表
     *
     * @param user
     * @return
     */
    public List<Tag> getTagByUser(User user) {
        db.beginTransaction();
        Cursor cursor = null;
        List<Tag> TagList = new ArrayList<>();
        try {
            // There is no isDel filter and no order clause, so soft-deleted tags are included in
            // no set order.
            String sql="select * from "+BaseBean.TAG+" where 1=1 ";
            sql+=" and userID = ?";
            // 执行SQL语句
            cursor = db.rawQuery(sql, new String[]{user.getUserID()});
            List<HashMap<String, String>> list = super.cursorToBeanList(cursor);
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, String> columns = list.get(i);
                Tag eneity = new Tag();
                columnToField(eneity, columns);
                TagList.add(eneity);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭光标
            if (cursor != null) {
                cursor.close();
            }
            // 结束事务
            db.endTransaction();
        }
        return TagList;
    }

    /**
     * 标签和笔记关闭迁移用户
     *
     * @param tagList
     * @param user
     */
    public void moveTagToUser(List<Tag> tagList, User user) {
        db.beginTransaction();
        try {
            // Only userID changes, and the version counters are left as they are. Each update
            // result is ignored, so the transaction commits even when an update returns false.
            for (Tag tag : tagList) {
                tag.setUserID(user.getUserID());
                super.updateBybean(tag,BaseBean.TAG,"tagID");
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // An exception skips the success mark, so every reassignment made in the loop is
            // rolled back.
            e.printStackTrace();
        } finally {
            // 结束事务
            db.endTransaction();
        }
    }


}
