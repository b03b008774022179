/*
 * Gives DAOs a shared SQLite handle and reflection-based writes and reads. Beans become insert and
 * update statements by calling, for each declared field, a getter named "get" plus the field name
 * with its first letter upper-cased. Query cursors become column-to-string maps, which
 * columnToField copies back into bean fields by type. Each write runs in a transaction and reports
 * success as a boolean. The list variants take parallel lists of equal size and commit only when
 * every statement in the batch succeeds. The constructor must run before any other method because
 * it opens the handle they all use.
 */
package com.solvatro.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvatro.entity.BaseBean;
import com.solvatro.util.StaticUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseDao {
	protected DBManager dbHelper;
	/**
	 * Opened once in the constructor and shared by every method; all transactions here begin and
	 * end on it.
	 */
	SQLiteDatabase db = null;
	
	public BaseDao(Context context){
		dbHelper = new DBManager(context);
		SharedPreferences sp=context.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// DBManager's open and close pair runs only while the DB_CHECK preference in "user" is
		// false or absent.
		if(!sp.getBoolean(StaticUtil.DB_CHECK, false)){
			dbHelper.openDatabase();
			dbHelper.closeDatabase();
		}
		// The file is opened directly by path rather than through dbHelper; this handle, not the
		// helper, serves all later calls.
		db = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH
				+ "/" + "sujiwang.db", null);
	}
	
	
	
	/*
	 * 将cursor结果集转成map
	 */
	public HashMap<String,String> cursorToBean1(Cursor cursor){
		
		// Reads only the row the cursor is already on, so the caller must move it first; every
		// value comes through getString, so numbers become text and SQL NULL becomes null.
		HashMap<String,String> maps = new HashMap<String, String>();
		String[] columnName = cursor.getColumnNames();
		    for (int k=0;k<columnName.length;k++){
		    	maps.put(columnName[k], cursor.getString(cursor.getColumnIndex(columnName[k])));
		    }
		return maps;
	}
	
	/*
	 * 将cursor结果集转成map[list]
	 */
	public List<HashMap<String,String>> cursorToBeanList(Cursor cursor){
		List<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
		// From a fresh cursor (position before the first row) this covers every row; the cursor is
		// left open for the caller.
		while (cursor.moveToNext()) {
			HashMap<String,String> maps = new HashMap<String, String>();
		    String[] columnName = cursor.getColumnNames();
		    for (int k=0;k<columnName.length;k++){
		    	maps.put(columnName[k], cursor.getString(cursor.getColumnIndex(columnName[k])));
		    }
		    list.add(maps);
		}
		return list;
	}

	/**
	 * 修改数据
	 * 
	 * @param bean
	 * @param tableName
	 *            表名
	 * @param id
	 *            主键name
	 * @return
	 */
	public boolean updateBybean(final BaseBean bean, String tableName,String id) {
		// Only non-null getter values become assignments, so this cannot set a column to NULL. The
		// field named by id supplies the where clause and its value goes last.
		boolean isok = false;
		db.beginTransaction();
		try {
			List<String> assigns = new ArrayList<String>();
			Field[] field = null;
			Object[] params = null;
			Object[] idParam = new Object[1];
			String idField = "";
			int i = 0;
			try {
				Class<?> clazz = bean.getClass();
				field = clazz.getDeclaredFields();
				params = new Object[field.length];
				for (int k = 0; k < field.length; k++) {
					Field oField = field[k];// 读取单个属性
					String name = oField.getName();// 读取属性名称
					String nameD = name.substring(0, 1).toUpperCase()
							+ name.substring(1);
					String mName = "get" + nameD;
					Method mGet = clazz.getMethod(mName);
					if (name.equals(id)) {
						idField = name + " = ?";
						idParam[0] = mGet.invoke(bean);
					} else if (mGet.invoke(bean) != null) {
						assigns.add(name + " = ?");
						params[k] = mGet.invoke(bean);
						i++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Object[] result = null;
			// params holds values at their field index; this compacts them in field order,
			// matching the order of assigns. Example: fields (id, title, body), id "id", title
			// "a", body null gives result ["a", idValue] and "update t set title = ? where id =
			// ?".
			result = new Object[i + 1];
			int j = 0;
			for (int k = 0; k < field.length; k++) {
				if (params[k] != null) {
					result[j] = params[k];
					j++;
				}
			}
			result[i] = idParam[0];

			// Strips the brackets from List.toString, so "[a = ?, b = ?]" becomes "a = ?, b = ?".
			String values = assigns.toString().substring(1,
					assigns.toString().length() - 1);
			db.execSQL("update " + tableName + " set "
					+ values + " where " + idField, result);
			isok = true;
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			isok = false;
		}finally{
			db.endTransaction();
		}
		return isok;
	}
	/**
	 * 批量修改
	 * @param beans
	 * @param tableNames
	 *            表名
	 * @param ids
	 *            主键name
	 * @return
	 */
	public boolean updateBybeanList(final List<BaseBean> beans, List<String> tableNames,List<String> ids) {
		boolean isok = false;
		// Mismatched list sizes return false without opening a transaction.
		if (beans.size() != tableNames.size()||beans.size()!=ids.size()) {
			isok = false;
		} else {
			db.beginTransaction();
			try {
				// Every bean is updated with the same per-field rules as updateBybean inside one
				// transaction; an exception from any statement skips the commit, so none of the
				// updates persist.
				for(int x=0;x<beans.size();x++){
					BaseBean bean = beans.get(x);
					String tableName = tableNames.get(x);
					String id = ids.get(x);
					List<String> assigns = new ArrayList<String>();
					Field[] field = null;
					Object[] params = null;
					Object[] idParam = new Object[1];
					String idField = "";
					int i = 0;
					try {
						Class<?> clazz = bean.getClass();
						field = clazz.getDeclaredFields();
						params = new Object[field.length];
						for (int k = 0; k < field.length; k++) {
							Field oField = field[k];// 读取单个属性
							String name = oField.getName();// 读取属性名称
							String nameD = name.substring(0, 1).toUpperCase()
									+ name.substring(1);
							String mName = "get" + nameD;
							Method mGet = clazz.getMethod(mName);
							if (name.equals(id)) {
								idField = name + " = ?";
								idParam[0] = mGet.invoke(bean);
							} else if (mGet.invoke(bean) != null) {
								assigns.add(name + " = ?");
								params[k] = mGet.invoke(bean);
								i++;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					Object[] result = null;
					result = new Object[i + 1];
					int j = 0;
					for (int k = 0; k < field.length; k++) {
						if (params[k] != null) {
							result[j] = params[k];
							j++;
						}
					}
					result[i] = idParam[0];

					String values = assigns.toString().substring(1,
							assigns.toString().length() - 1);
					db.execSQL("update " + tableName + " set "
							+ values + " where " + idField, result);
				}
				isok = true;
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				isok = false;
			}finally{
				db.endTransaction();
			}
		}

		return isok;
	}

	/**
	 * 删除数据
	 * 
	 * @param tableName
	 *            表名
	 * @param primaryKeyName
	 *            主键name
	 * @param primaryKeyValue
	 *            主键的值
	 * @return
	 */
	public Boolean deleteById(String tableName,String primaryKeyName,String  primaryKeyValue) {
		boolean isok = false;
		String whereClause = primaryKeyName+" = ?";
		db.beginTransaction();
		try {
		int num = db.delete(tableName, whereClause,
				new String[] { primaryKeyValue } );
		// A delete count is never negative, so this commits and returns true even when no row
		// matched.
		if (num >= 0) {
			db.setTransactionSuccessful();
			isok = true;
		} else {
			isok = false;
		}
		} finally {
			db.endTransaction();
		}
		return isok;
	}
	
	/**
	 * 批量删除数据
	 * 
	 * @param tableNames
	 *            表名
	 * @param primaryKeyNames
	 *            主键name
	 * @param primaryKeyValues
	 *            主键的值
	 * @return
	 */
	public Boolean deleteByIdList(List<String> tableNames,List<String> primaryKeyNames,List<String>  primaryKeyValues) {
		boolean isok = false;
		// Empty lists skip the loop, leave isok false and end the transaction without committing.
		if(tableNames.size()!=primaryKeyNames.size()||tableNames.size()!=primaryKeyValues.size()){
			isok=false;
		}else{
			db.beginTransaction();
			try {
			for(int i=0;i<tableNames.size();i++){
				String tableName = tableNames.get(i);
				String primaryKeyValue = primaryKeyValues.get(i);
				String primaryKeyName = primaryKeyNames.get(i);
				String whereClause = primaryKeyName+" = ?";
				int num = db.delete(tableName, whereClause,
						new String[] { primaryKeyValue } );
				// Unlike deleteById, a delete that matches no row stops the loop and prevents the
				// commit, so earlier deletes in the batch are rolled back too.
				if (num <= 0) {
					isok=false;
					break;
				} else {
					isok = true;
				}
			}
			if(isok){
				db.setTransactionSuccessful();
			}
			} finally {
				db.endTransaction();
			}
		}
		return isok;
	}

	/**
	 * 插入数据
	 * 
	 * @param bean
	 * @param tableName
	 *            表名
	 * @return
	 */
	public boolean insertBybean(final BaseBean bean, String tableName) {
		// Every declared field is written, null values included, in declaration order. The column
		// list and the "?" list grow together so their counts always match params. Fields (id,
		// title) give "insert into t(id, title) values (?, ?)".
		db.beginTransaction();
		List<String> fields1 = new ArrayList<String>();
		List<String> fields2 = new ArrayList<String>();
		Object[] params = null;
		Field[] field = null;
		try {
			Class<?> clazz = bean.getClass();
			field = clazz.getDeclaredFields();
			params = new Object[field.length];
			for (int k = 0; k < field.length; k++) {
				Field oField = field[k];// 读取单个属性
				String name = oField.getName();// 读取属性名称
				String nameD = name.substring(0, 1).toUpperCase()
						+ name.substring(1);
				String mName = "get" + nameD;
				Method mGet = clazz.getMethod(mName);
				fields1.add(name);
				fields2.add("?");
				params[k] = mGet.invoke(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String f1 = fields1.toString().substring(1,
				fields1.toString().length() - 1);
		String f2 = fields2.toString().substring(1,
				fields2.toString().length() - 1);
		boolean isok = false;
		try {
			db.execSQL("insert into " + tableName + "(" + f1
					+ ") values (" + f2 + ")", params);
			isok = true;
			db.setTransactionSuccessful();
		} catch (Exception e) {
			isok = false;
			e.printStackTrace();
		}
		db.endTransaction();
		return isok;
	}
	
	/**
	 * 批量插入数据
	 * 
	 * @param beans
	 * @param tableNames
	 *            表名
	 * @return
	 */
	public boolean insertBybeanList(final List<BaseBean> beans, List<String> tableNames){
		boolean isok = false;
		if(beans.size()!=tableNames.size()){
			isok =false;
		}else{
			db.beginTransaction();
			try {
				// Builds each insert exactly as insertBybean does; all share one transaction that
				// is committed only if no statement throws.
				for(int x=0;x<beans.size();x++){
					BaseBean bean = beans.get(x);
					String tableName = tableNames.get(x);
					List<String> fields1 = new ArrayList<String>();
					List<String> fields2 = new ArrayList<String>();
					Object[] params = null;
					Field[] field = null;
					try {
						Class<?> clazz = bean.getClass();
						field = clazz.getDeclaredFields();
						params = new Object[field.length];
						for (int k = 0; k < field.length; k++) {
							Field oField = field[k];// 读取单个属性
							String name = oField.getName();// 读取属性名称
							String nameD = name.substring(0, 1).toUpperCase()
									+ name.substring(1);
							String mName = "get" + nameD;
							Method mGet = clazz.getMethod(mName);
							fields1.add(name);
							fields2.add("?");
							params[k] = mGet.invoke(bean);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					String f1 = fields1.toString().substring(1,
							fields1.toString().length() - 1);
					String f2 = fields2.toString().substring(1,
							fields2.toString().length() - 1);
					db.execSQL("insert into " + tableName + "(" + f1
							+ ") values (" + f2 + ")", params);
				}
				isok = true;
				db.setTransactionSuccessful();
			} catch (Exception e) {
				isok = false;
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
				
		}
		return isok;
	}


	/**
	 * 将map中的值按字段类型写入bean的对应属性
	 */
	protected void columnToField(BaseBean t, HashMap<String, String> map) {
		// Each field takes the map value stored under its own name. Numeric types are parsed,
		// byte[] uses getBytes, and String goes through String.valueOf, so a missing key stores
		// the text "null". Types not listed are left untouched. A missing or unparsable numeric
		// value throws and is caught, keeping the field's current value.
		Field[] f = t.getClass().getDeclaredFields();
		for (int i = 0; i < f.length; i++) {
			Class<?> type = f[i].getType();
			f[i].setAccessible(true);
			try {
                if (type == int.class) {
                    f[i].set(t, Integer.parseInt(map.get(f[i].getName())));
                } else if (type == String.class) {
                    f[i].set(t, String.valueOf(map.get(f[i].getName())));
                } else if (type == long.class) {
                    f[i].set(t, Long.parseLong(map.get(f[i].getName())));
                } else if (type == byte[].class) {
                    f[i].set(t, map.get(f[i].getName()).getBytes());
                } else if (type == float.class) {
                    f[i].set(t, Float.parseFloat(map.get(f[i].getName())));
                } else if (type == double.class) {
                    f[i].set(t, Double.parseDouble(map.get(f[i].getName())));
                } else if (type == short.class) {
                    f[i].set(t, Short.parseShort(map.get(f[i].getName())));
                }
			} catch (Exception e) {
				// 无法转换的字段保持原值
			}
		}
	}
}
