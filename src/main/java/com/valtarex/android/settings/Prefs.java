/*
 * Keeps app state in one private SharedPreferences file. It holds this device's generated id, a
 * shot counter, the partner's id and device name, this device's display name, and an upload status
 * per photo keyed by file name. The getters for the id and the device name create and store a
 * value on first read, so later reads return the same one. Every write uses commit(). An instance
 * holds only a Context, so separate instances read and write the same stored data.
 */
package com.valtarex.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.valtarex.android.client.Client;
import com.valtarex.android.utils.StringUtils;

import java.io.File;
import java.security.SecureRandom;
import java.util.Random;

public class Prefs {

    private static final String PREFIX = "pcam_";
    /**
     * Ten digits plus 26 lower-case and 26 upper-case letters, 62 characters in all.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM";

    public static final int PHOTO_STATUS_AWAIT = 0;
    public static final int PHOTO_STATUS_ON_SERVER = 1;

    private Context context;
    private static final String NAME = "cam_prefs23";

    public Prefs(Context context) {
        this.context = context;
    }

    /**
     * Draws each character independently from SecureRandom, so a 30-character string has 62^30
     * possible values.
     */
    private static String getRandomString(int sizeOfRandomString)
    {
        Random random=new SecureRandom();
        StringBuilder sb=new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;i++)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    /**
     * On first call builds PREFIX, 30 random characters, "_" and a node index, e.g. "pcam_" + 30
     * characters + "_2" when NODES has at least three entries. The result is stored, so this never
     * returns null.
     */
    public String getID() {
        SharedPreferences p = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String id = p.getString("ID", null);
        if (id == null) {
            id = PREFIX + getRandomString(30);
            id = id + "_"+randomNodeNumber();
            setID(id);
        }
        return id;
    }

    /**
     * Returns 0 to NODES.size() - 1; an empty NODES makes nextInt throw IllegalArgumentException.
     */
    private int randomNodeNumber() {
        Random r = new Random();
        return r.nextInt(Client.NODES.size());
    }

    private void setID(String id) {
        SharedPreferences p = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putString("ID", id);
        editor.commit();
    }

    /**
     * With no stored count the start is 0, so the first call returns 1.
     */
    public int incShots() {
        int s = getShots();
        s++;
        setShots(s);
        return s;
    }

    private int getShots() {
        SharedPreferences p = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return p.getInt("shots", 0);
    }

    private void setShots(int shots) {
        SharedPreferences p = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putInt("shots", shots);
        editor.commit();
    }

    public String getPartnerID() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString("partnerID", null);
    }

    public void  setPartnerID(String partnerID){
        SharedPreferences p = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putString("partnerID", partnerID);
        editor.commit();
    }

    /**
     * Accepts any string starting with PREFIX, so every id built by getID passes; strings that
     * StringUtils.isEmpty rejects fail.
     */
    public static boolean isValidID(String id) {
        if(StringUtils.isEmpty(id))
            return false;
        return id.startsWith(PREFIX);
    }

    /**
     * Status is keyed only by file name, so files with the same name in different folders share
     * one entry; a file never marked reads as PHOTO_STATUS_AWAIT.
     */
    public int getPhotoStatus(File f) {
        SharedPreferences p = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return p.getInt(f.getName(), PHOTO_STATUS_AWAIT);
    }

    public void setPhotoStatus(File f, int status) {
        SharedPreferences p = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putInt(f.getName(), status);
        editor.commit();
    }

    /**
     * Built from Build values once, then read back from preferences on later calls.
     */
    public String getDeviceName() {
        String deviceName = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString("deviceName", null);
        if(deviceName == null){
            deviceName = createDeviceName();
            context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString("deviceName",deviceName).commit();
        }
        return deviceName;
    }

    public void  setDeviceNamePartner(String deviceName){
        SharedPreferences p = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putString("deviceNamePartner", deviceName);
        editor.commit();
    }

    public String getPartnerDevice() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString("deviceNamePartner", null);
    }

    /**
     * Avoids repeating the maker: manufacturer "acme" with model "acme X1" gives "Acme X1", and
     * with model "X1" gives "Acme X1".
     */
    private  String createDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as is; null or empty input returns
     * "".
     */
    private  String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


}
