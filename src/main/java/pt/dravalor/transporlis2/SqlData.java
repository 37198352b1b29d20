/*
 * Keeps the app's local SQLite data: saved places, stops and lines, recent routes, searches, a
 * seeded list of transport operators, the signed-in user's token, sync counters, permission
 * answers, help-seen flags and on/off preferences. Each public method gets the database from the
 * helper, runs one statement or query, and read methods turn the cursor into model objects through
 * a private set*Items mapper that closes it. Several writers delete matching rows before
 * inserting, so a key such as a permission type, a route's name pair or the VERSAO table keeps a
 * single current row. onCreate builds every table and seeds operators and the help preference, and
 * onUpgrade reruns it after its column changes.
 */
package pt.dravalor.transporlis2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class SqlData extends SQLiteOpenHelper {

    /**
     * Holds the Context given to the constructor; no method here reads it.
     */
    public Context myContext;

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions
     * the next time the database is opened.
     */
    private static final int DATABASE_VERSION = 20;
    private static final String DATABASE_NAME = "transporlis.db";

    /**
     * Passes a null CursorFactory so the default cursors are used; the file is only opened or
     * created when a get*Database call first needs it.
     */
    public SqlData(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.myContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
         // Every table uses CREATE TABLE IF NOT EXISTS, so onUpgrade can call this method on an
         // existing database: tables that exist are left untouched and only the dropped OPERADORES
         // table is rebuilt and reseeded.
         String TABELA = "CREATE TABLE IF NOT EXISTS FAVORITOS (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "TIPO INTEGER," +
                "NOME1 TEXT NOT NULL," +
                "NOME2 TEXT," +
                "LAT1 REAL," +
                "LON1 REAL," +
                "LAT2 REAL," +
                "LON2 REAL" +
                ");";
        db.execSQL(TABELA);

        TABELA = "CREATE TABLE IF NOT EXISTS PAR_FAV (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "TIPO INTEGER," +
                "NOMEPAR TEXT NOT NULL," +
                "CODPAR TEXT," +
                "CODPAR_OP TEXT," +
                "CODOP TEXT," +
                "NOME_OP TEXT," +
                "LAT REAL," +
                "LON REAL" +
                ");";
        db.execSQL(TABELA);

        TABELA = "CREATE TABLE IF NOT EXISTS CAR_FAV (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "TIPO INTEGER," +
                "NOMECAR TEXT NOT NULL," +
                "CODCAR INTEGER," +
                "CODCAR_OP TEXT," +
                "CODOP INTEGER," +
                "NOME_OP TEXT" +
                ");";
        db.execSQL(TABELA);

        TABELA = "CREATE TABLE IF NOT EXISTS PERCURSOS (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "NOME1 TEXT NOT NULL," +
                "NOME2 TEXT," +
                "LAT1 REAL," +
                "LON1 REAL," +
                "LAT2 REAL," +
                "LON2 REAL," +
                "TRANSPMODE TEXT," +
                "CALCTYPE INTEGER," +
                "OPS TEXT," +
                "ISDEP INTEGER" +
                ");";
        db.execSQL(TABELA);

        TABELA = "CREATE TABLE IF NOT EXISTS PESQUISAS (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "TIPO TEXT," +
                "NOME TEXT," +
                "MORADA TEXT," +
                "LAT REAL," +
                "LON REAL" +
                ");";
        db.execSQL(TABELA);

        TABELA = "CREATE TABLE IF NOT EXISTS OPERADORES (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "NOME TEXT NOT NULL," +
                "CODOP INTEGER," +
                "MODO INTEGER," +
                "TIPO INTEGER," +
                "SIGLA TEXT" +
                ");";
        db.execSQL(TABELA);

        TABELA = "CREATE TABLE IF NOT EXISTS USER (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "NOME TEXT," +
                "EMAIL TEXT," +
                "UID TEXT," +
                "TOKEN TEXT" +
                ");";
        db.execSQL(TABELA);

        TABELA = "CREATE TABLE IF NOT EXISTS VERSAO (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "FAV INTEGER," +
                "PER INTEGER," +
                "PAR INTEGER," +
                "CAR INTEGER" +
                ");";
        db.execSQL(TABELA);

        TABELA = "CREATE TABLE IF NOT EXISTS PERMISSIONS (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "TIPO TEXT NOT NULL," +
                "VAL INTEGER" +
                ");";
        db.execSQL(TABELA);

        TABELA = "CREATE TABLE IF NOT EXISTS APPHELP (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "OBJ TEXT," +
                "CONTEXT TEXT," +
                "VISTO INTEGER" +
                ");";
        db.execSQL(TABELA);

        TABELA = "CREATE TABLE IF NOT EXISTS PREFERENCES (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "OBJ TEXT," +
                "VAL INTEGER" +
                ");";
        db.execSQL(TABELA);

        // Seeds the operator rows with name, CODOP, MODO, TIPO and SIGLA, in that order. Code 1 is
        // entered twice, with TIPO 1 and TIPO 2; getListOperadoresUnique groups by CODOP so it
        // lists that operator once, while getOperadores picks one row or the other by TIPO.
        insertOps(db,"Carris",1,1,1,"Carris");
        insertOps(db,"Carris",1,1,2,"Carris");
        insertOps(db,"Metro de Lisboa",2,2,0,"Metro");
        insertOps(db,"CP",3,3,0,"CP");
        insertOps(db,"Transtejo Soflusa",4,4,0,"TTSL");
        insertOps(db,"TST",11,1,0,"TST");
        insertOps(db,"Metro Transportes do Sul",12,2,0,"MTS");
        insertOps(db,"Fertagus",13,3,0,"Fertagus");
        insertOps(db,"SulFertagus",21,1,0,"SulFertagus");
        insertOps(db,"Vimeca",31,1,0,"Vimeca");
        insertOps(db,"Transportes Colectivos do Barreiro",41,1,0,"TCB");
        insertOps(db,"Rodoviária de Lisboa",61,1,0,"RL");
        insertOps(db,"Carristur",71,1,0,"Carristur");
        insertOps(db,"Ana",99,5,0,"Ana");

        // Uses the overload that takes db because SQLiteOpenHelper does not allow get*Database to
        // be called again while onCreate is running.
        UpdPreference(db,"showHelp",0);
    }

    /**
     * Applies column additions keyed on the stored version, then drops OPERADORES and calls
     * onCreate to rebuild it from the seed list; since onCreate ends by writing showHelp as 0,
     * every upgrade also resets that preference.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // A database older than version 8 gets the TOKEN column that isUserLogged, userWithToken
        // and editUser rely on.
        if (oldVersion < 8) {
            String cmd = "ALTER TABLE USER ADD COLUMN TOKEN TEXT default null";
            db.execSQL(cmd);
        }
        // This runs only when the stored version is exactly 14; a PESQUISAS table first built by
        // onCreate already has MORADA.
        if (oldVersion == 14) {
            String cmd = "ALTER TABLE PESQUISAS ADD COLUMN MORADA TEXT default null";
            db.execSQL(cmd);
        }
        // Adds CAR to VERSAO for databases older than 17, which getVersao and setVersao read and
        // write as the fourth counter.
        if(oldVersion<17){
            String cmd = "ALTER TABLE VERSAO ADD COLUMN CAR INTEGER";
            db.execSQL(cmd);
        }

        // OPERADORES holds only seed data, so dropping it and letting onCreate refill it brings
        // the list up to the current seed set without duplicates.
        String TABELA = "DROP TABLE IF EXISTS OPERADORES";
        db.execSQL(TABELA);
        onCreate(db);
    }

    /**
     * Inserts one operator row; any insert failure is swallowed so a bad row does not stop the
     * rest of the seeding.
     */
    private void insertOps(SQLiteDatabase db, String Nome, int CodOp, int Modo, int Tipo, String sigla){
        ContentValues cv = new ContentValues();
        cv.put("NOME", Nome);
        cv.put("CODOP", CodOp);
        cv.put("MODO", Modo);
        cv.put("TIPO", Tipo);
        cv.put("SIGLA", sigla);
        try { db.insertOrThrow("OPERADORES", null, cv);
        } catch(Exception sqliteException) {}
    }

    /**
     * Writes one VERSAO row without the CAR counter and without clearing earlier rows; setVersao
     * is the writer that replaces the row.
     */
    private void insertVersao(SQLiteDatabase db, int Fav, int Per, int Par){
        ContentValues cv = new ContentValues();
        cv.put("FAV", Fav);
        cv.put("PER", Per);
        cv.put("PAR", Par);
        try { db.insertOrThrow("VERSAO", null, cv);
        } catch(Exception sqliteException) {}
    }

    /**
     * Removes any row with the same UID before inserting, so signing in again replaces that user's
     * name and email. TOKEN is left unset and stays null until editUser stores one.
     */
    void newUser(String nome,String email,String userID){
        SQLiteDatabase db = this.getWritableDatabase();
        delUser(db,userID);
        ContentValues cv = new ContentValues();
        cv.put("NOME", nome);
        cv.put("EMAIL", email);
        cv.put("UID", userID);
        try {
            db.insertOrThrow("USER", null, cv);
        } catch(Exception sqliteException) {}
    }

    /**
     * If several rows share the email, the loop leaves the name of the last row read; with no
     * match it returns the empty string.
     */
    String getUserNameByEmail(String email){
        SQLiteDatabase db = this.getReadableDatabase();
        String[] colunas = new String[]{"NOME"};
        String[] condicao = new String[] {email};
        String nome = "";
        Cursor cursor = db.query("USER", colunas, "EMAIL = ?", condicao, null, null,null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                nome = cursor.getString(0);
            }
            cursor.close();
        }
        return nome;
    }

    /**
     * SQLite column names ignore case, so "Uid" here matches the UID column.
     */
    private void delUser(SQLiteDatabase db,String UserID) {
        try {
            db.delete("USER", "Uid = ?", new String[] { UserID});
        } catch(Exception sqliteException) {}
    }

    /**
     * Adds a saved stop without checking for an existing row with the same CODPAR; callers can use
     * isParFavorito first. Returns false only when the insert throws.
     */
    boolean newParFavorito(int Tipo, String nomePar, String codPar, String codPar_op, String CodOp, String nomeOp, Double Lat, Double Lon) {
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("TIPO", Tipo);
        cv.put("NOMEPAR", nomePar);
        cv.put("CODPAR", codPar);
        cv.put("CODPAR_OP", codPar_op);
        cv.put("CODOP", CodOp);
        cv.put("NOME_OP", nomeOp);
        cv.put("LAT", Lat);
        cv.put("LON", Lon);
        try { db.insertOrThrow("PAR_FAV", null, cv);
            result=true;
        } catch(Exception sqliteException) {}
        return result;
    }

    /**
     * The delete runs before the insert so a route with the same start and end names replaces the
     * earlier one and, with its new higher ID, moves to the top of the newest-first list in
     * getPercursos. isDep is stored as 1 or 0.
     */
    boolean newPercurso(String Nome1, String Nome2, Double Lat1, Double Lon1, Double Lat2, Double Lon2,String transpModes,int calcType,String ops,boolean isDep){
        SQLiteDatabase db = this.getWritableDatabase();
        boolean result = true;
        ContentValues cv = new ContentValues();
        cv.put("NOME1", Nome1);
        cv.put("NOME2", Nome2);
        cv.put("LAT1", Lat1);
        cv.put("LON1", Lon1);
        cv.put("LAT2", Lat2);
        cv.put("LON2", Lon2);
        cv.put("TRANSPMODE", transpModes);
        cv.put("CALCTYPE", calcType);
        cv.put("OPS", ops);
        cv.put("ISDEP", isDep?1:0);
        try {
            db.delete("PERCURSOS", "NOME1 = ? AND NOME2 = ?", new String[] { Nome1,Nome2});
            db.insertOrThrow("PERCURSOS", null, cv);
        } catch(Exception sqliteException) {result = false;}
        return result;
    }

    /**
     * For TIPO 1 and 2 every existing row of that TIPO is deleted first, so after a successful
     * call the new row is the only one of its type; TIPO 3 and above are appended. Example:
     * newFavorito(1, ...) twice leaves one TIPO 1 row, the second.
     */
    boolean newFavorito(int Tipo, String Nome1, String Nome2, Double Lat1, Double Lon1, Double Lat2, Double Lon2){
        SQLiteDatabase db = this.getWritableDatabase();
        boolean result = true;
        ContentValues cv = new ContentValues();
        cv.put("TIPO", Tipo);
        cv.put("NOME1", Nome1);
        cv.put("NOME2", Nome2);
        cv.put("LAT1", Lat1);
        cv.put("LON1", Lon1);
        cv.put("LAT2", Lat2);
        cv.put("LON2", Lon2);

        try {
            if(Tipo<3) db.delete("FAVORITOS", "TIPO = ?", new String[] { String.valueOf(Tipo)});
            db.insertOrThrow("FAVORITOS", null, cv);
        } catch(Exception sqliteException) {result = false;}
        return result;
    }

    /**
     * Ids of zero or less are refused without touching the database. A true result means the
     * delete did not throw, not that a row with that ID existed.
     */
    boolean delFavorito(int id){
        SQLiteDatabase db = this.getWritableDatabase();
        boolean result = false;
        if(id>0) {
            try {
                db.delete("FAVORITOS", "ID = ?", new String[] { String.valueOf(id)});
                result = true;
            } catch (Exception ignore) {}
        }
        return result;
    }

    /**
     * Clears saved places with TIPO above 2 and every saved stop (autoincrement IDs start at 1, so
     * ID > 0 matches all rows). Rows of TIPO 1 and 2 are kept, and CAR_FAV and PERCURSOS are not
     * touched.
     */
    boolean delFavoritoAll(){
        SQLiteDatabase db = this.getWritableDatabase();
        boolean result = false;
        try {
            db.delete("FAVORITOS", "ID > ? AND TIPO > ?", new String[] { "0","2"});
            db.delete("PAR_FAV", "ID > ?", new String[] { "0"});
            result = true;
        } catch(Exception ignore) {}
        return result;
    }

    boolean delParFavorito(int id){
        SQLiteDatabase db = this.getWritableDatabase();
        boolean result = false;
        if(id>0) {
            try {
                db.delete("PAR_FAV", "ID = ?", new String[] { String.valueOf(id)});
                result = true;
            } catch (Exception ignore) {}
        }
        return result;
    }

    /**
     * Removes every saved stop with this code; null or empty codes return false without a query.
     */
    boolean delParFavorito(String codPar){
        SQLiteDatabase db = this.getWritableDatabase();
        boolean result = false;
        if(codPar!=null && !codPar.equals("")) {
            try {
                db.delete("PAR_FAV", "CODPAR = ?", new String[] { codPar});
                result = true;
            } catch (Exception ignore) {}
        }
        return result;
    }

    /**
     * Same rules as delFavorito(int): non-positive ids are refused and true only means no
     * exception.
     */
    boolean delPercursos(int id){
        SQLiteDatabase db = this.getWritableDatabase();
        boolean result = false;
        if(id>0) {
            try {
                db.delete("PERCURSOS", "ID = ?", new String[] { String.valueOf(id)});
                result = true;
            } catch (Exception ignore) {}
        }
        return result;
    }

    /**
     * Deletes all routes; the ID > 0 condition matches every autoincrement row.
     */
    boolean delPercursosAll(){
        SQLiteDatabase db = this.getWritableDatabase();
        boolean result = false;
        try {
            db.delete("PERCURSOS", "ID > ?", new String[] { "0"});
            result = true;
        } catch(Exception ignore) {}
        return result;
    }

    /**
     * Updates both endpoint names and coordinates of the row with mFav.Id; TIPO is not changed.
     * With null input it returns false without opening a transaction of work.
     */
    boolean editFavorito(Favoritos mFav){
        SQLiteDatabase db = this.getWritableDatabase();
        boolean result = false;
        if(mFav!=null) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("NOME1", mFav.Nome1);
                cv.put("LAT1", mFav.Lat1);
                cv.put("LON1",  mFav.Lon1);
                cv.put("NOME2", mFav.Nome2);
                cv.put("LAT2",  mFav.Lat2);
                cv.put("LON2",  mFav.Lon2);
                db.update("FAVORITOS", cv,  "ID = ?", new String[] { String.valueOf(mFav.Id) });
                result = true;
            } catch (Exception ignore) {}
        }
        return result;
    }

    /**
     * A Tipo of zero or less drops the filter and returns every saved place; results are ordered
     * by TIPO either way. The activity argument is not used in the query.
     */
    ArrayList<Favoritos> getFavoritos(AppCompatActivity mContext, int Tipo) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] colunas = new String[]{"ID", "TIPO", "NOME1", "LAT1", "LON1", "NOME2", "LAT2", "LON2"};
        String whereCondition = null;
        String[] condicao = null;

        if (Tipo > 0) {
            condicao = new String[]{String.valueOf(Tipo)};
            whereCondition = "TIPO = ?";
        }

        Cursor cursor = db.query("FAVORITOS", colunas, whereCondition, condicao, null, null, "TIPO");
        return setSpItems(cursor);
    }

    /**
     * qtd is bound as the LIMIT value, so "5" returns the five newest routes by ID; an empty
     * string returns them all. qtd must not be null, since equals is called on it.
     */
    ArrayList<Percursos> getPercursos(AppCompatActivity mContext, String qtd) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        String[] args;
        String query;
        if(!qtd.equals("")){
            query = "SELECT ID, NOME1, LAT1, LON1, NOME2, LAT2, LON2, TRANSPMODE, CALCTYPE, OPS, ISDEP FROM PERCURSOS ORDER BY ID desc LIMIT ?";
            args = new String[] {qtd};
            cursor = db.rawQuery(query, args);
        }else{
            query = "SELECT ID, NOME1, LAT1, LON1, NOME2, LAT2, LON2, TRANSPMODE, CALCTYPE, OPS, ISDEP FROM PERCURSOS ORDER BY ID desc";
            cursor = db.rawQuery(query, null);
        }
        return setPercSpItems(cursor);
    }

//-- Operadores
    public List<Operator> getListOperadoresUnique(AppCompatActivity mContext) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] colunas = new String[]{"CODOP", "NOME"};
        Cursor cursor = db.query(true, "OPERADORES", colunas, null, null, "CODOP", null, null, null);
        return setOpUniqueItems(cursor);
    }

    /**
     * MODO < 5 leaves out seeded operators with MODO 5 or more, which in the seed list is only the
     * last row (code 99); otherwise it works like getListOperadoresUnique.
     */
    public List<Operator> getCalcListOperadoresUnique(AppCompatActivity mContext) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] colunas = new String[]{"CODOP", "NOME"};
        String whereCondition = "MODO < ?";
        String[] condicao = new String[]{"5"};
        Cursor cursor = db.query(true, "OPERADORES", colunas, whereCondition, condicao, "CODOP", null, null, null);
        return setOpUniqueItems(cursor);
    }

    /**
     * Builds Operator objects from a two-column cursor of code then name; the name goes into
     * ShortName, and the cursor is closed here.
     */
    private ArrayList<Operator> setOpUniqueItems(Cursor cursor) {
        ArrayList<Operator> items = new ArrayList<>();
        Operator item;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                item = new Operator();
                item.CodOp = cursor.getInt(0);
                item.ShortName = cursor.getString(1);
                items.add(item);
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Picks the filter in three steps, later ones overriding earlier ones. With the seed data, (1,
     * 1) matches MODO 1 rows with TIPO 0 or 1, which includes the TIPO 1 row of code 1 and
     * excludes its TIPO 2 row. (1, 2) switches to TIPO = 2 and returns only that code 1 row. Any
     * call with modo 0 ignores tipoOptions and returns every row with TIPO 1 or less, across all
     * modes.
     */
    public ArrayList<Operator> getOperadores(int modo, int tipoOptions) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] colunas = new String[]{"CODOP", "NOME", "MODO", "TIPO", "SIGLA"};
        String whereCondition = "MODO = ? AND TIPO <= ?";
        String[] condicao = new String[]{String.valueOf(modo), String.valueOf(tipoOptions)};
        if (tipoOptions > 1) {
            whereCondition = "MODO = ? AND TIPO = ?";
            condicao = new String[]{String.valueOf(modo), String.valueOf(tipoOptions)};
        }

        if(modo==0){
            whereCondition = "TIPO <= ?";
            condicao = new String[]{"1"};
        }

        Cursor cursor = db.query("OPERADORES", colunas, whereCondition, condicao, null, null, null);
        return setOpSpItems(cursor);
    }

    /**
     * Maps the five columns selected by getOperadores, in that order, into one Operator each.
     */
    private ArrayList<Operator> setOpSpItems(Cursor cursor) {
        ArrayList<Operator> items = new ArrayList<>();
        Operator item;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                item = new Operator();
                item.CodOp = cursor.getInt(0);
                item.Name = cursor.getString(1);
                item.Modo = cursor.getInt(2);
                item.Tipo = cursor.getInt(3);
                item.ShortName = cursor.getString(4);
                items.add(item);
            }
            cursor.close();
        }
        return items;
    }
//-- Operadores

    private ArrayList<Pesquisas> setPesqSpItems(Cursor cursor,int count) {
        ArrayList<Pesquisas> items = new ArrayList<>();
        Pesquisas item;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                item = new Pesquisas();
                item.Id     = cursor.getInt(0);
                item.Tipo   = 9;
                item.Categoria  = cursor.getString(1);
                item.Nome   = cursor.getString(2);
                item.Morada = cursor.getString(3);
                item.Lat    = cursor.getDouble(4);
                item.Lon    = cursor.getDouble(5);
                if(items.size()>=count) break;
                items.add(item);
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Column order must match the colunas arrays of both getFavoritos overloads: ID, TIPO, NOME1,
     * LAT1, LON1, NOME2, LAT2, LON2.
     */
    private ArrayList<Favoritos> setSpItems(Cursor cursor) {
        ArrayList<Favoritos> items = new ArrayList<>();
        Favoritos item;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                item = new Favoritos();
                item.Id     = cursor.getInt(0);
                item.Tipo   = cursor.getInt(1);
                item.Nome1  = cursor.getString(2);
                item.Lat1   = cursor.getDouble(3);
                item.Lon1   = cursor.getDouble(4);
                item.Nome2  = cursor.getString(5);
                item.Lat2   = cursor.getDouble(6);
                item.Lon2   = cursor.getDouble(7);
                items.add(item);
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Follows the SELECT column order used by both getPercursos overloads; ISDEP becomes true only
     * when the stored value is exactly 1.
     */
    private ArrayList<Percursos> setPercSpItems(Cursor cursor) {
        ArrayList<Percursos> items = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Percursos item = new Percursos();
                item.Id     = cursor.getInt(0);
                item.Nome1  = cursor.getString(1);
                item.Lat1   = cursor.getDouble(2);
                item.Lon1   = cursor.getDouble(3);
                item.Nome2  = cursor.getString(4);
                item.Lat2   = cursor.getDouble(5);
                item.Lon2   = cursor.getDouble(6);
                item.TransportModes = cursor.getString(7);
                item.CalcType     = cursor.getInt(8);
                item.Ops    = cursor.getString(9);
                item.isDep  = cursor.getInt(10)==1;
                items.add(item);
            }
            cursor.close();
        }
        return items;
    }

    /**
     * A null code returns false without querying; otherwise any row with that CODPAR makes it
     * true.
     */
    public boolean isParFavorito(String codPar) {
        SQLiteDatabase db = this.getReadableDatabase();
        boolean result = false;
        String[] mArgs;
        Cursor cursor;

        if (codPar != null) {
            mArgs = new String[]{codPar};
            cursor = db.rawQuery("SELECT ID FROM PAR_FAV WHERE CODPAR = ?", mArgs);
            if (cursor.getCount() > 0) result = true;
            cursor.close();
        }

        return result;
    }

    /**
     * Works like getFavoritos: a tipo of zero or less returns all saved stops; rows are ordered by
     * CODPAR.
     */
    ArrayList<Paragens> getParFavorito(AppCompatActivity mContext, int tipo) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] colunas = new String[]{"ID", "TIPO", "NOMEPAR", "CODPAR", "CODPAR_OP", "CODOP", "NOME_OP", "LAT", "LON"};
        String whereCondition = null;
        String[] condicao = null;

        if (tipo > 0) {
            condicao = new String[]{String.valueOf(tipo)};
            whereCondition = "TIPO = ?";
        }

        Cursor cursor = db.query("PAR_FAV", colunas, whereCondition, condicao, null, null, "CODPAR");
        return setParItems(cursor);
    }

    /**
     * Reuses the Favoritos holder for a saved stop: Nome1 goes to NOMEPAR and Lat1 and Lon1 to LAT
     * and LON, on the row with mFav.Id. The stop codes and operator are not changed.
     */
    boolean editParFavorito(Favoritos mFav){
        SQLiteDatabase db = this.getWritableDatabase();
        boolean result = false;
        if(mFav!=null) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("NOMEPAR", mFav.Nome1);
                cv.put("LAT", mFav.Lat1);
                cv.put("LON",  mFav.Lon1);
                db.update("PAR_FAV", cv,  "ID = ?", new String[] { String.valueOf(mFav.Id) });
                result = true;
            } catch (Exception ignore) {}
        }
        return result;
    }

    /**
     * Maps by position from the colunas array of getParFavorito; CODPAR_OP is stored as
     * Cod_Paragem and NOME_OP as Operador.
     */
    private ArrayList<Paragens> setParItems(Cursor cursor) {
        ArrayList<Paragens> items = new ArrayList<>();
        Paragens item;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                item = new Paragens();
                item.Id         = cursor.getInt(0);
                item.Nome_Paragem    = cursor.getString(2);
                item.CodPar     = cursor.getString(3);
                item.Cod_Paragem = cursor.getString(4);
                item.CodOp      = cursor.getString(5);
                item.Operador   = cursor.getString(6);
                item.Lat        = cursor.getDouble(7);
                item.Lon        = cursor.getDouble(8);
                items.add(item);
            }
            cursor.close();
        }
        return items;
    }

    /**
     * All seven fields must match. The latitude and longitude are bound as strings, and SQLite
     * converts them to numbers against the REAL columns, so a place counts as saved only if its
     * coordinates equal the stored doubles exactly.
     */
    boolean isFavorito(int Tipo, String Nome1, String Nome2,double Lat1,double Lon1,double Lat2,double Lon2) {
        SQLiteDatabase db = this.getReadableDatabase();
        boolean result = false;
        String[] mArgs;
        Cursor cursor;
        mArgs = new String[]{String.valueOf(Tipo), Nome1,Nome2,String.valueOf(Lat1),String.valueOf(Lon1),String.valueOf(Lat2),String.valueOf(Lon2)};
        cursor = db.rawQuery("SELECT ID FROM FAVORITOS WHERE TIPO = ? AND NOME1 = ? AND NOME2 = ? AND LAT1 = ? AND LON1 = ? AND LAT2 = ? AND LON2 = ?", mArgs);
        if (cursor.getCount() > 0) result = true;
        cursor.close();
        return result;
    }

    /**
     * Deletes every row that matches all seven fields; true means the delete did not throw.
     */
    boolean delFavorito(int Tipo, String Nome1, String Nome2,double Lat1,double Lon1,double Lat2,double Lon2){
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete("FAVORITOS", "TIPO = ? AND NOME1 = ? AND NOME2 = ? AND LAT1 = ? AND LON1 = ? AND LAT2 = ? AND LON2 = ?",
                    new String[] { String.valueOf(Tipo), Nome1,Nome2,String.valueOf(Lat1),String.valueOf(Lon1),String.valueOf(Lat2),String.valueOf(Lon2)});
            result=true;
        } catch(Exception ignore) {}
        return result;
    }

    /**
     * Runs the same seven-field delete on FAVORITOS as delFavorito with the same arguments.
     */
    boolean delPerFavorito(int Tipo, String Nome1, String Nome2,double Lat1,double Lon1,double Lat2,double Lon2){
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete("FAVORITOS", "TIPO = ? AND NOME1 = ? AND NOME2 = ? AND LAT1 = ? AND LON1 = ? AND LAT2 = ? AND LON2 = ?",
                    new String[] { String.valueOf(Tipo), Nome1,Nome2,String.valueOf(Lat1),String.valueOf(Lon1),String.valueOf(Lat2),String.valueOf(Lon2)});
            result=true;
        } catch(Exception ignore) {}
        return result;
    }

    /**
     * Stores the token on the row with this UID; nothing is written when either argument is null.
     * The row must already exist, which newUser ensures.
     */
    void editUser(String Uid,String token){
        SQLiteDatabase db = this.getWritableDatabase();
        if(Uid != null && token != null){
            try{
                ContentValues cv = new ContentValues();
                cv.put("TOKEN", token);
                db.update("USER", cv, "UID = ?", new String[]{String.valueOf(Uid)});
            }catch (Exception ignore){}
        }
    }

    /**
     * Returns all saved places in the order SQLite returns them, with no filter or sort.
     */
    ArrayList<Favoritos> getFavoritos() {
        String[] colunas = new String[]{"ID", "TIPO", "NOME1", "LAT1", "LON1", "NOME2", "LAT2", "LON2"};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("FAVORITOS", colunas, null, null, null, null, null);
        return setSpItems(cursor);
    }

    /**
     * Returns all routes without the ORDER BY or LIMIT used by the other overload.
     */
    ArrayList<Percursos> getPercursos() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT ID, NOME1, LAT1, LON1, NOME2, LAT2, LON2, TRANSPMODE, CALCTYPE, OPS, ISDEP FROM PERCURSOS", null);
        return setPercSpItems(cursor);
    }

    ArrayList<Paragens> getParFavorito() {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] colunas = new String[]{"ID", "TIPO", "NOMEPAR", "CODPAR", "CODPAR_OP", "CODOP", "NOME_OP", "LAT", "LON"};
        Cursor cursor = db.query("PAR_FAV", colunas, null, null, null, null, null);
        return setParItems(cursor);
    }

    /**
     * Returns four counters in the order FAV, PER, PAR, CAR. An empty table or a null cursor gives
     * [0, 0, 0, 0]. Every row adds four entries, but setVersao keeps one row, so after
     * setVersao(3, 1, 2, 5) the list is [3, 1, 2, 5].
     */
    ArrayList<Integer> getVersao() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT FAV,PER,PAR,CAR FROM VERSAO", null);
        ArrayList<Integer> items = new ArrayList<>();
        if (cursor != null) {
            if(cursor.getCount() > 0){
                while (cursor.moveToNext()) {
                    items.add(cursor.getInt(0));
                    items.add(cursor.getInt(1));
                    items.add(cursor.getInt(2));
                    items.add(cursor.getInt(3));
                }
            }else{
                items.add(0); items.add(0); items.add(0); items.add(0);
            }
            cursor.close();
        }else{ items.add(0); items.add(0); items.add(0); items.add(0); }
        return items;
    }

    /**
     * Deletes every VERSAO row and inserts one with the four values, which keeps getVersao's list
     * at four entries. Failures are swallowed.
     */
    void setVersao(int Fav,int Per,int Par,int Car){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("FAV", Fav);
        cv.put("PER", Per);
        cv.put("PAR", Par);
        cv.put("CAR", Car);

        try {
            db.delete("VERSAO", null, null);
            db.insertOrThrow("VERSAO", null, cv);
        } catch(Exception sqliteException) {}
    }

    /**
     * Only rows with a non-empty token count. With several such rows the last one read wins; with
     * none the User is returned as constructed, without Uid or Token set here.
     */
    User isUserLogged(){
        SQLiteDatabase db = this.getReadableDatabase();
        String[] colunas = new String[]{"UID","TOKEN"};
        Cursor cursor = db.query("USER", colunas, "TOKEN IS NOT NULL AND TOKEN != ''", null, null, null,null);
        User user = new User();
        if (cursor != null) {
            while(cursor.moveToNext()){
                user.Uid = cursor.getString(0);
                user.Token = cursor.getString(1);
            }
            cursor.close();
        }
        return user;
    }

    /**
     * True when at least one USER row has a non-null, non-empty token.
     */
    boolean userWithToken(){
        boolean result = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String[] colunas = new String[]{"TOKEN"};
        Cursor cursor = db.query("USER", colunas, "TOKEN IS NOT NULL AND TOKEN != ''", null, null, null,null);
        if (cursor != null) {
            while(cursor.moveToNext()){
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the SIGLA of the last row read for the code, or the empty string when no row
     * matches. Code 1 has two seeded rows, both with the same SIGLA.
     */
    public String getOpSigla(int CodOp) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sigla = "";
        String[] colunas = new String[]{"SIGLA"};
        String[] condicao = new String[]{String.valueOf(CodOp)};
        Cursor res = db.query("OPERADORES", colunas, "CODOP = ?", condicao, null, null, null);
        if (res != null) {
            while (res.moveToNext()) sigla = res.getString(0);
            res.close();
        }
        return sigla;
    }

    /**
     * Only Tipo[0] is used, so the array needs at least one element. True when a row for that type
     * stores exactly Val.
     */
    boolean getPermissions(String[] Tipo,int Val) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] colunas = new String[]{"VAL"};
        String[] condicao = new String[]{String.valueOf(Tipo[0]),String.valueOf(Val)};
        boolean allow = false;
        Cursor cursor = db.query("PERMISSIONS", colunas, "TIPO = ? AND VAL = ?", condicao, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) allow = true;
            cursor.close();
        }
        return allow;
    }

    /**
     * Deletes every row for Tipo[0] before inserting, so each permission type holds one current
     * value. Returns false if the insert throws.
     */
    boolean savePermissions(String[] Tipo,int Val) {
        boolean result = true;
        SQLiteDatabase db = this.getWritableDatabase();
        String[] matches = new String[]{String.valueOf(Tipo[0])};

        ContentValues cv = new ContentValues();
        cv.put("TIPO", Tipo[0]);
        cv.put("VAL", Val);

        try {
            db.delete("PERMISSIONS", "TIPO = ?", matches);
            db.insertOrThrow("PERMISSIONS", null, cv);
        } catch(Exception sqliteException) {result = false;}

        return result;
    }

    /**
     * True when a row for this type has VAL 1; any other stored value or no row gives false.
     */
    boolean havePermission(String Tipo) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] colunas = new String[]{"VAL"};
        String[] condicao = new String[]{String.valueOf(Tipo)};
        boolean allow = false;
        Cursor cursor = db.query("PERMISSIONS", colunas, "TIPO = ?", condicao, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                if(cursor.getInt(0) == 1) allow = true;
            }
            cursor.close();
        }
        return allow;
    }

    /**
     * True when any row for this type exists, whatever its value, which separates "never asked"
     * from a stored refusal in havePermission.
     */
    boolean existPermission(String Tipo) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] colunas = new String[]{"VAL"};
        String[] condicao = new String[]{String.valueOf(Tipo)};
        boolean allow = false;
        Cursor cursor = db.query("PERMISSIONS", colunas, "TIPO = ?", condicao, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) allow = true;
            cursor.close();
        }
        return allow;
    }

//-- Pesquisas
    ArrayList<Pesquisas> getPesquisas(int limit) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] colunas = new String[]{"ID","TIPO", "NOME","MORADA","LAT","LON"};
        return setPesqSpItems(db.query("PESQUISAS", colunas, null, null, null, null, "ID desc"),limit);
    }

    void delPesquisas() {
        SQLiteDatabase db = this.getWritableDatabase();
        try { db.delete("PESQUISAS",null,null); }catch(Exception ignore) {}
    }

    /**
     * The search key is TIPO, NOME and exact LAT and LON; MORADA is not part of it. Returns true
     * on the first row found with a positive ID.
     */
    private boolean existSearch(String nome, String tipo, double lat, double lon) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] colunas = new String[]{"ID"};
        String[] condicao = new String[]{tipo,nome,String.valueOf(lat),String.valueOf(lon)};
        Cursor cursor = db.query("PESQUISAS", colunas, "TIPO = ? AND NOME = ? AND LAT = ? AND LON = ?", condicao, null, null, null);
        boolean result = false;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if(cursor.getInt(0)>0) {
                    result = true;
                    break;
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Skips the insert when existSearch finds the same key, and still returns true in that case;
     * false only when the check or insert throws.
     */
    boolean newSearch(String nome, String morada, String tipo, double lat, double lon){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("TIPO", tipo);
        cv.put("NOME", nome);
        cv.put("MORADA", morada);
        cv.put("LAT", lat);
        cv.put("LON", lon);
        boolean result = false;
        try {
            if(!existSearch(nome,tipo,lat,lon)) db.insertOrThrow("PESQUISAS", null, cv);
            result = true;
        }catch(Exception ignore){}
        return result;
    }
// Favoritos Carros
    boolean isCarFavorito(int carId) {
        SQLiteDatabase db = this.getReadableDatabase();
        boolean result = false;
        String[] mArgs;
        Cursor cursor;
        if (carId > 0) {
            mArgs = new String[]{String.valueOf(carId)};
            cursor = db.rawQuery("SELECT ID FROM CAR_FAV WHERE CODCAR = ?", mArgs);
            if (cursor.getCount() > 0) result = true;
            cursor.close();
        }
        return result;
    }

    ArrayList<Line> getCarFavorito() {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] colunas = new String[]{"ID", "TIPO", "NOMECAR", "CODCAR", "CODCAR_OP", "CODOP", "NOME_OP"};
        Cursor cursor = db.query("CAR_FAV", colunas, null, null, null, null, null);
        return setCarItems(cursor);
    }

    /**
     * A tipo of zero or less returns all saved lines, ordered by CODCAR.
     */
    ArrayList<Line> getCarFavorito(AppCompatActivity mContext, int tipo) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] colunas = new String[]{"ID", "TIPO", "NOMECAR", "CODCAR", "CODCAR_OP", "CODOP", "NOME_OP"};
        String whereCondition = null;
        String[] condicao = null;

        if (tipo > 0) {
            condicao = new String[]{String.valueOf(tipo)};
            whereCondition = "TIPO = ?";
        }

        Cursor cursor = db.query("CAR_FAV", colunas, whereCondition, condicao, null, null, "CODCAR");
        return setCarItems(cursor);
    }

    /**
     * Line.Id gets CODCAR, not the table ID, so delCarFavorito and isCarFavorito can be called
     * with it directly. Type is set to 2 when isElectrico returns true, otherwise left as
     * constructed.
     */
    private ArrayList<Line> setCarItems(Cursor cursor) {
        ArrayList<Line> items = new ArrayList<>();
        Line item;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                item = new Line();
                item.Name       = cursor.getString(2);
                item.Id         = cursor.getInt(3);
                item.CodOp      = cursor.getInt(5);
                item.OpName     = cursor.getString(6);
                if (item.isElectrico()) item.Type = 2;
                items.add(item);
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Inserts without checking for an existing row with the same CODCAR; callers can check
     * isCarFavorito first. False only when the insert throws.
     */
    boolean newCarFavorito(int tipo, String nomeCar, int codCar, int codOp, String nomeOp){
        SQLiteDatabase db = this.getWritableDatabase();
        boolean result = false;
        ContentValues cv = new ContentValues();
        cv.put("TIPO", tipo);
        cv.put("NOMECAR", nomeCar);
        cv.put("CODCAR", codCar);
        cv.put("CODOP", codOp);
        cv.put("NOME_OP", nomeOp);
        try {
            db.insertOrThrow("CAR_FAV", null, cv);
            result = true;
        } catch(Exception sqliteException) {}
        return result;
    }

    /**
     * Removes every saved row for this line code; non-positive codes return false.
     */
    boolean delCarFavorito(int carId){
        SQLiteDatabase db = this.getWritableDatabase();
        boolean result = false;
        if(carId>0) {
            try {
                db.delete("CAR_FAV", "CODCAR = ?", new String[] { String.valueOf(carId)});
                result = true;
            } catch (Exception ignore) {}
        }
        return result;
    }
// APP Help
    boolean HelpVisto(View myView,String context){
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT ID FROM APPHELP WHERE OBJ = ? AND CONTEXT = ?";
        String[] args = new String[] {String.valueOf(myView.getId()),context};
        Cursor cursor = db.rawQuery(query, args);
        boolean result = false;
        if (cursor.getCount() > 0) result = true;
        cursor.close();
        return result;
    }

    /**
     * Returns true the first time for a given view id and context and records a row at the same
     * time, so later calls with the same pair return false until delHelp clears the table.
     */
    boolean showHelp(View myView,String context){
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT ID FROM APPHELP WHERE OBJ = ? AND CONTEXT = ?";
        String[] args = new String[] {String.valueOf(myView.getId()),context};
        Cursor cursor = db.rawQuery(query, args);
        boolean result = true;
        if (cursor.getCount() > 0) result = false;
        cursor.close();
        if(result){
            SQLiteDatabase db2 = this.getWritableDatabase();
            try {
                ContentValues cv = new ContentValues();
                cv.put("OBJ", String.valueOf(myView.getId()));
                cv.put("CONTEXT", context);
                cv.put("VISTO", 1);
                db2.insertOrThrow("APPHELP", null, cv);
            } catch(Exception sqliteException) {}
        }
        return result;
    }

    /**
     * Clears all help records and sets the showHelp preference to 0 on the same database handle.
     */
    void delHelp() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete("APPHELP","ID > ?",new String[] { "0"});
            UpdPreference(db,"showHelp",0);
        }catch(Exception ignore) {}
    }
// Preferences
    void UpdPreference(String obj,int val){
        UpdPreference(this.getWritableDatabase(),obj,val);
    }

    /**
     * Updates VAL on every row with this OBJ when one exists, otherwise inserts a new row, so
     * repeated calls do not add rows. Unlike most writers here, an insert failure is not caught.
     */
    private void UpdPreference(SQLiteDatabase db,String obj,int val){
        Cursor cursor = db.rawQuery("SELECT ID FROM PREFERENCES WHERE OBJ = ?", new String[] {obj});
        if (cursor.getCount() > 0){
            cursor.close();
            ContentValues cv = new ContentValues();
            cv.put("VAL", val);
            db.update("PREFERENCES",  cv, "OBJ = ?", new String[] { String.valueOf(obj) });
        } else {
            cursor.close();
            ContentValues cv = new ContentValues();
            cv.put("OBJ", obj);
            cv.put("VAL", val);
            db.insertOrThrow("PREFERENCES", null, cv);
        }
    }

    /**
     * True when some row for obj stores exactly 1; 0, any other value or no row gives false.
     */
    boolean getPreference(String obj) {
        SQLiteDatabase db = this.getReadableDatabase();
        boolean result = false;
        Cursor cursor = db.rawQuery("SELECT VAL FROM PREFERENCES WHERE OBJ = ?", new String[] {obj});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if(cursor.getInt(0) == 1) result = true;
            }
        }
        cursor.close();
        return result;
    }
}
