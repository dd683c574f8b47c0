/*
 * Wraps the app's SQLite store. The one-argument constructor opens the bromyMathEN database and
 * keeps the writable handle in sqLiteDatabase, and every insert and query method shares that
 * handle. Insert methods turn entity lists into rows through ContentValues and close the handle
 * when asked to. Only the settings and ads methods reopen it. Query methods run raw SQL and map
 * cursor columns by position back into entities. Creation makes only the ads and settings tables,
 * and an upgrade drops every other table while keeping those two.
 */
package com.obdeza.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obdeza.Entities.Ad;
import com.obdeza.Entities.Animal;
import com.obdeza.Entities.Bird;
import com.obdeza.Entities.Color;
import com.obdeza.Entities.Fruit;
import com.obdeza.Entities.Item;
import com.obdeza.Entities.Number;
import com.obdeza.Entities.Section;
import com.obdeza.Entities.Setting;
import com.obdeza.Entities.Vegetables;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "bromyMathEN";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the next open call onUpgrade with the old and
     * new numbers.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String tableNumbers = "Numbers";
    public static final String tableColors = "colors";
    public static final String tableAnimals = "animals";
    public static final String tableBirds = "birds";
    public static final String tableFruits = "fruits";
    public static final String tableVegetables = "vegetables";
    public static final String tableMonths = "months";
    public static final String tableDays = "days";
    public static final String tableInfo = "info";
    public static final String tableSections = "sections";
    public static final String tableSettings = "settings";
    public static final String tableAds = "ads";

    /**
     * Opened by the one-argument constructor and replaced by the reopen checks in the settings and
     * ads methods after a close=true call has shut it.
     */
    SQLiteDatabase sqLiteDatabase;
    Context context;

    /**
     * Leaves context and sqLiteDatabase unset, so the insert and query methods, which read
     * sqLiteDatabase directly, need an instance made by the one-argument constructor.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Opening here creates or upgrades the file at once, so onCreate or onUpgrade has run
        // before the constructor returns.
        sqLiteDatabase = this.getWritableDatabase();
    }


    /**
     * Runs only when the database file does not exist yet. id is INTEGER PRIMARY KEY, so it
     * aliases the rowid and is filled in when an insert leaves it out, as insertSettings and
     * insertAds do.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("create table " + tableAds + "(id INTEGER PRIMARY KEY," +
                "`active` INTEGER," +
                "`type` text," +
                "`appID` text," +
                "`adUnitID` text)");
        sqLiteDatabase.execSQL("create table " + tableSettings + "(id INTEGER PRIMARY KEY," +
                "`key` text," +
                "value text)");
    }

    /**
     * i is the old version and i1 the new one; neither is read, so every upgrade performs the same
     * drop.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

        // Names are collected first and dropped only after the cursor is closed, so the schema is
        // not changed while sqlite_master is still being read.
        List<String> tables = new ArrayList<>();

        // drop every table except the ads and settings tables
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // Column 1 of sqlite_master is the object name; android_metadata and sqlite_sequence
            // are skipped because Android and SQLite maintain them.
            String table = c.getString(1);
            if (!table.equals("android_metadata") && !table.equals("sqlite_sequence") && !table.equals(DatabaseHelper.tableAds) && !table.equals(DatabaseHelper.tableSettings))
                tables.add(table);
            c.moveToNext();
        }
        c.close();

        for (String table : tables) {
            Log.d("aa", "tablename is " + table);
            String dropQuery = "DROP TABLE IF EXISTS " + table;
            sqLiteDatabase.execSQL(dropQuery);
        }


    }

    /**
     * Writes one row per section and keeps the entity's own id. SQLiteDatabase.insert returns -1
     * instead of throwing when a row fails, and that result is not checked here. A duplicate id
     * therefore skips that one row, and the loop goes on.
     */
    public void insertSections(ArrayList<Section> rows, boolean close) {
        for (Section section : rows) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", section.getId());
            contentValues.put("module", section.getModule());
            contentValues.put("title", section.getTitle());
            contentValues.put("startColor", section.getStartColor());
            contentValues.put("endColor", section.getEndColor());
            contentValues.put("pic", section.getPic());
            contentValues.put("background_pic", section.getBackgroundImage());
            contentValues.put("ads", section.getAds());
            sqLiteDatabase.insert(tableSections, null, contentValues);

        }
        // close=true shuts the shared handle, and the other inserts and queries in this file
        // before the settings section do not reopen it, so true belongs on the last write of a
        // batch.
        if (close)
            sqLiteDatabase.close();
        Log.d("aa", " section inserted successfully");
    }



    /**
     * SQLite column names are case-insensitive, so the Number column written here is also found by
     * getNumbers under the name number.
     */
    public void insertNumbers(ArrayList<Number> numbers, boolean close) {
        for (Number number : numbers) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", number.getId());
            contentValues.put("section_id", number.getSectionId());
            contentValues.put("Number", number.getNumber());
            contentValues.put("title", number.getTitle());
            contentValues.put("song", number.getSong());
            contentValues.put("sound", number.getSound());
            contentValues.put("pic", number.getPic());
            contentValues.put("balloon_pic", number.getBalloonPic());
            contentValues.put("writeNumber_pic", number.getWriteNumberPic());
            sqLiteDatabase.insert(tableNumbers, null, contentValues);


        }
        if (close)
            sqLiteDatabase.close();
        Log.d("aa", " Number inserted successfully");
    }

    /**
     * Colors, animals, birds, fruits and vegetables use one layout: id, section_id, title, song
     * and pic. getItems reads back exactly these columns.
     */
    public void insertColors(ArrayList<Color> colors, boolean close) {
        for (Color color : colors) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", color.getId());
            contentValues.put("section_id", color.getSectionId());
            contentValues.put("title", color.getTitle());
            contentValues.put("song", color.getSong());
            contentValues.put("pic", color.getPic());
            sqLiteDatabase.insert(tableColors, null, contentValues);
        }
        if (close)
            sqLiteDatabase.close();
        Log.d("aa", " colors inserted successfully");
    }

    public void insertAnimals(ArrayList<Animal> animals, boolean close) {
        for (Animal animal : animals) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", animal.getId());
            contentValues.put("section_id", animal.getSectionId());
            contentValues.put("title", animal.getTitle());
            contentValues.put("song", animal.getSong());
            contentValues.put("pic", animal.getPic());
            sqLiteDatabase.insert(tableAnimals, null, contentValues);
        }
        if (close)
            sqLiteDatabase.close();
        Log.d("aa", " animals inserted successfully");
    }

    public void insertBirds(ArrayList<Bird> birds, boolean close) {
        for (Bird bird : birds) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", bird.getId());
            contentValues.put("section_id", bird.getSectionId());
            contentValues.put("title", bird.getTitle());
            contentValues.put("song", bird.getSong());
            contentValues.put("pic", bird.getPic());
            sqLiteDatabase.insert(tableBirds, null, contentValues);
        }
        if (close)
            sqLiteDatabase.close();
        Log.d("aa", " birds inserted successfully");
    }

    public void insertFruits(ArrayList<Fruit> fruits, boolean close) {
        for (Fruit fruit : fruits) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", fruit.getId());
            contentValues.put("section_id", fruit.getSectionId());
            contentValues.put("title", fruit.getTitle());
            contentValues.put("song", fruit.getSong());
            contentValues.put("pic", fruit.getPic());
            sqLiteDatabase.insert(tableFruits, null, contentValues);
        }
        if (close)
            sqLiteDatabase.close();
        Log.d("aa", " fruits inserted successfully");
    }

    public void insertVegetables(ArrayList<Vegetables> vegetables, boolean close) {
        for (Vegetables vegetable : vegetables) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", vegetable.getId());
            contentValues.put("section_id", vegetable.getSectionId());
            contentValues.put("title", vegetable.getTitle());
            contentValues.put("song", vegetable.getSong());
            contentValues.put("pic", vegetable.getPic());
            sqLiteDatabase.insert(tableVegetables, null, contentValues);
        }
        if (close)
            sqLiteDatabase.close();
        Log.d("aa", " vegetables inserted successfully");
    }


    /**
     * The select list fixes the indexes 0 to 6 read below. balloon_pic and writeNumber_pic are not
     * selected, so those fields stay unset. The context argument is not used.
     */
    public ArrayList<Number> getNumbers(Context context) {
        ArrayList<Number> arrayList = new ArrayList<>();

        Cursor c = this.sqLiteDatabase.rawQuery("select id,section_id,number,sound,song,pic,title from " + tableNumbers + " ", null);
        // moveToFirst returns false on an empty table, so the method then returns an empty list
        // rather than one blank entry.
        if (c != null && c.moveToFirst()) {
            do {
                Number number = new Number();
                number.setId(c.getInt(0));
                number.setSectionId(c.getInt(1));
                number.setNumber(c.getString(2));
                number.setSound(c.getString(3));
                number.setSong(c.getString(4));
                number.setPic(c.getString(5));
                number.setTitle(c.getString(6));
                arrayList.add(number);

            } while (c.moveToNext());
        }
        c.close();

        return arrayList;
    }

    public ArrayList<Number> findNumber(Context context) {
        ArrayList<Number> arrayList = new ArrayList<>();

        // Shuffles every row, then applies LIMIT 1,4: skip one row and take up to four. 10 rows
        // give 4 entries, 3 rows give 2, and a single row gives none.
        Cursor c = this.sqLiteDatabase.rawQuery("select balloon_pic,sound,Number from " + tableNumbers + " order by RANDOM() limit 1,4 ", null);
        if (c != null && c.moveToFirst()) {
            do {
                Number number = new Number();
                number.setBalloonPic(c.getString(0));
                number.setSound(c.getString(1));
                number.setNumber(c.getString(2));
                arrayList.add(number);

            } while (c.moveToNext());
        }
        c.close();

        return arrayList;
    }

    /**
     * Returns every Numbers row in table order with only writeNumber_pic, sound and Number set.
     */
    public ArrayList<Number> writeNumber(Context context) {
        ArrayList<Number> arrayList = new ArrayList<>();

        Cursor c = this.sqLiteDatabase.rawQuery("select writeNumber_pic,sound,Number from " + tableNumbers + "  ", null);
        if (c != null && c.moveToFirst()) {
            do {
                Number number = new Number();
                number.setWriteNumberPic(c.getString(0));
                number.setSound(c.getString(1));
                number.setNumber(c.getString(2));
                arrayList.add(number);

            } while (c.moveToNext());
        }
        c.close();
        return arrayList;
    }


    /**
     * tableName is pasted into the SQL, so it has to be one of the table constants. The sound
     * column is added only when the name equals tableNumbers exactly; the comparison is
     * case-sensitive.
     */
    public ArrayList<Item> getItems(String tableName, boolean random) {
        ArrayList<Item> arrayList = new ArrayList<>();
        String soundStr = "";
        if (tableName.equals(tableNumbers))
            soundStr = ",sound";

        String query = "select id,section_id,title,song,pic " + soundStr + " from " + tableName;
        if (random)
            query = query + "  order by RANDOM() limit 1,3 ";
        Cursor c = this.sqLiteDatabase.rawQuery(query, null);
        if (c != null && c.moveToFirst()) {
            do {
                Item item = new Item();
                item.setId(c.getInt(0));
                item.setSectionId(c.getInt(1));
                item.setTitle(c.getString(2));
                item.setSong(c.getString(3));
                item.setPic(c.getString(4));
                // For Numbers, the sixth column (sound) goes through setSong and replaces the song
                // value read at index 3.
                if (!soundStr.equals(""))
                    item.setSong(c.getString(5));
                arrayList.add(item);

            } while (c.moveToNext());
        }
        c.close();

        return arrayList;
    }


    /**
     * Rows map into the Section constructor in select order. random only filters out the four
     * listed modules; the rows are not shuffled.
     */
    public ArrayList<Section> getSections(boolean random) {
        ArrayList<Section> arrayList = new ArrayList<>();
        String query = "select id,background_pic,title,pic,module,startColor,endColor,ads from  " + tableSections;
        if (random)
            query += "  where  module not in ('findNumber','writeNumber','findWord','Numbers') ";

        Cursor c = this.sqLiteDatabase.rawQuery(query, null);
        if (c != null && c.moveToFirst()) {
            do {
                arrayList.add(new Section(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7)));


            } while (c.moveToNext());
        }
        c.close();
        return arrayList;
    }


    //settings
    public void insertSettings(ArrayList<Setting> settings, boolean close) {

        // Reopens the handle if a close=true call shut it. The new handle stays in the field for
        // every later method.
        if (!sqLiteDatabase.isOpen())
            sqLiteDatabase = getWritableDatabase();

        // No id is given, so each row gets a fresh rowid. A key that already exists gains a second
        // row instead of being replaced.
        for (Setting setting : settings) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("key", setting.key);
            contentValues.put("value", setting.value);
            sqLiteDatabase.insert(tableSettings, null, contentValues);
        }
        if (close)
            sqLiteDatabase.close();
        Log.d("aa", " setting inserted successfully");
    }

    /**
     * With several rows for one key, the loop keeps the last row the cursor returns; with no match
     * the result stays an empty string.
     */
    public String getSetting(String key) {
        if (!sqLiteDatabase.isOpen())
            sqLiteDatabase = getWritableDatabase();

        String value = "";
        // String.valueOf turns a null key into the text "null", which is then bound like any other
        // value.
        Cursor c = this.sqLiteDatabase.rawQuery("select value from " + tableSettings + " where `key`=? ", new String[]{String.valueOf(key)});
        if (c != null && c.moveToFirst()) {
            do {
                value = c.getString(0);

            } while (c.moveToNext());
        }
        c.close();
        return value;
    }


    /**
     * Rows get fresh rowids, so calling this again adds more rows for the same type, and getAd
     * keeps whichever row the cursor returns last.
     */
    public void insertAds(ArrayList<Ad> ads, boolean close) {
        if (!sqLiteDatabase.isOpen())
            sqLiteDatabase = getWritableDatabase();

        for (Ad ad : ads) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("active", ad.getActive());
            contentValues.put("appID", ad.getAppID());
            contentValues.put("adUnitID", ad.getAdUnitID());
            contentValues.put("type", ad.getType());

            sqLiteDatabase.insert(tableAds, null, contentValues);
        }
        if (close)
            sqLiteDatabase.close();
        Log.d("aa", " ad inserted successfully");
    }

    /**
     * Starts from a new Ad, so a type with no row returns an Ad with its constructor defaults
     * rather than null.
     */
    public Ad getAd(String type) {
        Ad ad = new Ad();

        if (!sqLiteDatabase.isOpen())
            sqLiteDatabase = getWritableDatabase();

        Cursor c = this.sqLiteDatabase.rawQuery("select active,appID,adUnitID,type from " + tableAds + " where `type`=? ", new String[]{String.valueOf(type)});
        if (c != null && c.moveToFirst()) {
            do {
                ad.setActive(c.getInt(0));
                ad.setAppID(c.getString(1));
                ad.setAdUnitID(c.getString(2));
                ad.setType(c.getString(3));

            } while (c.moveToNext());
        }
        c.close();
        return ad;
    }

    /**
     * Closes the helper when the object is garbage-collected; the collector decides when, or
     * whether, this runs.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
