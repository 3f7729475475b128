/*
 * Stores the current user's devices in t_device and tracks which local changes still need sending
 * to the server. Every query, and updateDevice, filters rows by the username from
 * PreferenceStorage, read again on each call, so switching users switches which rows are seen.
 * addDevice and updateDevice stamp last_operation with the current time and record the operation
 * type, with is_synch 1 when save is true and 0 otherwise. getUnsynchList yields the pending rows,
 * and finishSynchUp is then called for each row to mark it synced or, for a delete operation,
 * remove it.
 */
package com.pelralia.iotree.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.Operation;
import com.pelralia.iotree.storage.PreferenceStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * device 数据库操作   
 */
public class DeviceDao {

    private static final String TAG = "DeviceDao";
    private PuremateApplication mPuremateApplication;
    /**
     * The preferences wrapper is built once per DAO, and only getUsername is used from it. That
     * value is looked up again on every call rather than cached.
     */
    private PreferenceStorage ps;

    public DeviceDao() {
        mPuremateApplication = PuremateApplication.getInstance();
        ps = new PreferenceStorage(mPuremateApplication);
    }

    /**
     * Reads every column by name except username, so rows come back without their owner. All share
     * columns must exist, which DBHelper.onUpgrade ensures for databases created at version 100.
     * The cursor must already be positioned on a row.
     */
    private Device fill(Cursor cursor) {
        Device dev = new Device();
        dev.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        dev.setMac(cursor.getString(cursor.getColumnIndex("mac")));
        dev.setCompanyCode(cursor.getString(cursor.getColumnIndex("company_code")));
        dev.setDeviceType(cursor.getString(cursor.getColumnIndex("device_type")));
        dev.setAuthCode(cursor.getString(cursor.getColumnIndex("auth_code")));
        dev.setDeviceName(cursor.getString(cursor.getColumnIndex("device_name")));
        dev.setImageName(cursor.getString(cursor.getColumnIndex("image_name")));
        dev.setLastOperation(cursor.getLong(cursor.getColumnIndex("last_operation")));

        dev.setProvince(cursor.getString(cursor.getColumnIndex("province")));
        dev.setCity(cursor.getString(cursor.getColumnIndex("city")));
        dev.setDistrict(cursor.getString(cursor.getColumnIndex("district")));
        dev.setBrand(cursor.getString(cursor.getColumnIndex("brand")));
        dev.setModel(cursor.getString(cursor.getColumnIndex("model")));
        dev.setSoftVersion(cursor.getString(cursor.getColumnIndex("soft_version")));
        dev.setHardVersion(cursor.getString(cursor.getColumnIndex("hard_version")));
        dev.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
        dev.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
        dev.setLocation(cursor.getString(cursor.getColumnIndex("location")));

        dev.setOperationType(cursor.getInt(cursor.getColumnIndex("operation_type")));
        dev.setIsSynch(cursor.getInt(cursor.getColumnIndex("is_synch")));
        dev.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));
        dev.setIsShare(cursor.getInt(cursor.getColumnIndex("is_share")));
        dev.setSourceUser(cursor.getString(cursor.getColumnIndex("source_user")));
        dev.setHasShare(cursor.getInt(cursor.getColumnIndex("has_share")));
        return dev;
    }

    /**
     * Inserts a new row without looking for an existing one with the same mac, so calling this
     * twice for one device stores two rows. The save flag says whether the server already has this
     * change: true marks the row synced, and false leaves it for getUnsynchList. last_operation
     * comes from the clock, not from dev, and is_deleted starts at 0.
     */
    public void addDevice(Device dev, boolean save) {

        DBHelper db = DBHelper.getInstance();
        //插入数据库
        ContentValues values = new ContentValues();

        // An unset username is stored as an empty string. The queries and updateDevice use the
        // same fallback, so they still find these rows.
        values.put("username", TextUtils.isEmpty(ps.getUsername()) ? "" : ps.getUsername());
        values.put("mac", dev.getMac());
        values.put("company_code", dev.getCompanyCode());
        values.put("device_type", dev.getDeviceType());
        values.put("auth_code", dev.getAuthCode());
        values.put("device_name", dev.getDeviceName());
        values.put("image_name", dev.getImageName());
        values.put("last_operation", System.currentTimeMillis());
        values.put("location", dev.getLocation());

        values.put("province", dev.getProvince());
        values.put("city", dev.getCity());
        values.put("district", dev.getDistrict());
        values.put("brand", dev.getBrand());
        values.put("model", dev.getModel());
        values.put("soft_version", dev.getSoftVersion());
        values.put("hard_version", dev.getHardVersion());
        values.put("latitude", dev.getLatitude());
        values.put("longitude", dev.getLongitude());
        values.put("is_share", dev.getIsShare());
        values.put("source_user", dev.getSourceUser());
        values.put("has_share", dev.getHasShare());

        values.put("operation_type", Operation.TYPE_CREATE); //新增

        if (save) {
            values.put("is_synch", 1);
        } else {
            values.put("is_synch", 0);
        }
        values.put("is_deleted", 0);

        db.insert("t_device", values);

    }

    /**
     * Rows are matched by username and mac, not by _id, so dev needs no id but must carry a mac.
     * With an empty mac the method returns without writing, and when no row matches nothing is
     * inserted. Location is not among the written columns, so it keeps its stored value. With save
     * true the row is also undeleted by setting is_deleted to 0; with save false, is_deleted stays
     * as it was.
     */
    public void updateDevice(Device dev, boolean save) {

        if (TextUtils.isEmpty(dev.getMac())) {
            return;
        }

        ContentValues values = new ContentValues();

        values.put("company_code", dev.getCompanyCode());
        values.put("device_type", dev.getDeviceType());
        values.put("auth_code", dev.getAuthCode());
        values.put("device_name", dev.getDeviceName());
        values.put("image_name", dev.getImageName());
        values.put("last_operation", System.currentTimeMillis());

        values.put("province", dev.getProvince());
        values.put("city", dev.getCity());
        values.put("district", dev.getDistrict());
        values.put("latitude", dev.getLatitude());
        values.put("brand", dev.getBrand());
        values.put("model", dev.getModel());
        values.put("soft_version", dev.getSoftVersion());
        values.put("hard_version", dev.getHardVersion());
        values.put("longitude", dev.getLongitude());

        values.put("is_share", dev.getIsShare());
        values.put("source_user", dev.getSourceUser());
        values.put("has_share", dev.getHasShare());

        values.put("operation_type", Operation.TYPE_UPDATE); //编辑

        if (save) {
            values.put("is_synch", 1);
            values.put("is_deleted", 0);
        } else {
            values.put("is_synch", 0);
        }

        DBHelper db = DBHelper.getInstance();
        db.update("t_device", values, "username=? AND mac=?", new String[]{TextUtils.isEmpty(ps.getUsername()) ? "" : ps.getUsername(), dev.getMac()});
    }

    public List<Device> getValidList() {
        DBHelper db = DBHelper.getInstance();
        List<Device> list = new ArrayList<Device>();

        // Skips rows flagged as deleted and lists the most recently touched device first, using
        // the last_operation stamp written by addDevice and updateDevice.
        String sql = "SELECT * FROM t_device WHERE username=? AND is_deleted=0 ORDER BY last_operation DESC";
        Cursor c = db.query(sql, new String[]{TextUtils.isEmpty(ps.getUsername()) ? "" : ps.getUsername()});
        while (c.moveToNext()) {
            list.add(fill(c));
        }
        c.close();
        return list;
    }

    public List<Device> getByUser() {
        DBHelper db = DBHelper.getInstance();
        List<Device> list = new ArrayList<Device>();

        // Returns every row of the current user, including deleted and unsynced ones, in no set
        // order.
        String sql = "SELECT * FROM t_device WHERE username=?";
        Cursor c = db.query(sql, new String[]{TextUtils.isEmpty(ps.getUsername()) ? "" : ps.getUsername()});
        while (c.moveToNext()) {
            list.add(fill(c));
        }
        c.close();
        return list;
    }

    /**
     * Removes the row outright by _id, with no username check and no pending-sync flag, so the row
     * will not appear in getUnsynchList afterwards.
     */
    public void delete(Device dev) {
        DBHelper db = DBHelper.getInstance();
        db.delete("t_device", "_id=?", new String[]{"" + dev.getId()});
    }

    public List<Device> getUnsynchList() {
        DBHelper db = DBHelper.getInstance();
        List<Device> list = new ArrayList<Device>();

        // Includes rows flagged as deleted, so pending deletions are returned too. Each Device
        // built by fill carries the _id and operation_type that finishSynchUp needs.
        String sql = "SELECT * FROM t_device WHERE username=? AND is_synch=0 ORDER BY last_operation DESC";
        Cursor c = db.query(sql, new String[]{TextUtils.isEmpty(ps.getUsername()) ? "" : ps.getUsername()});
        while (c.moveToNext()) {
            list.add(fill(c));
        }
        c.close();
        return list;
    }

    public void finishSynchUp(Device dev) {
        DBHelper db = DBHelper.getInstance();
        // 操作类型 3 为删除，同步完成后移除本地记录
        if (dev.getOperationType() == Operation.TYPE_DELETE) {
            db.delete("t_device", "_id=?", new String[]{"" + dev.getId()});
        } else {
            // Any other operation type keeps the row and only sets is_synch to 1. operation_type
            // is left unchanged, so a later updateDevice call with save false marks the row
            // pending again.
            ContentValues values = new ContentValues();
            values.put("is_synch", 1);
            db.update("t_device", values, "_id=?", new String[]{"" + dev.getId()});
        }
    }
}
