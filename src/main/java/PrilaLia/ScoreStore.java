/*
 * Keeps race scores and names in a MIDP record store called "scores", one record per entry, each
 * record being an int score followed by a UTF name. The constructor opens the store and a live
 * enumeration that saveScore reuses to find a record by name, while addScore and saveStages only
 * append records. The nine stage arrays hold defaults until loadStages copies records into them,
 * and hasScores tells whether the store holds anything yet. The storage methods print their
 * record-store and stream errors instead of throwing them.
 */
package PrilaLia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 用记录存储"scores"保存每条赛道的分数和名字。
 */
public class ScoreStore implements RecordFilter, RecordComparator {
    private RecordStore store=null;//记录存储
    /**
     * Opened with keepUpdated true, so records added or changed later appear in it; saveScore
     * resets it before each scan because an earlier scan leaves it at its end.
     */
    protected RecordEnumeration records=null;//记录组 
    public static String playerName=null;//玩家名

    /**
     * Fields initialise in textual order, so both arrays below are sized from this value and get
     * nine entries.
     */
    int stageCount=9;
    int stageScores[]=new int[stageCount];//每关分数
    String stageNames[]=new String[stageCount];//每关名字
    int scoreLimit=300;
    /**
     * The stage defaults are set after the open, inside the try, so if opening fails the names
     * stay null and store and records stay null.
     */
    public ScoreStore() {//初始化记录存储
        try {
            //store存储。true表示如果记录存储不存在就会创建一个。
            store=RecordStore.openRecordStore("scores",true);
            //记录组
            records=store.enumerateRecords(null,null,true);
            stageScores[0]=0;stageNames[0]="第一赛道";
            stageScores[1]=0;stageNames[1]="第二赛道";
            stageScores[2]=0;stageNames[2]="第三赛道";
            stageScores[3]=0;stageNames[3]="第四赛道";
            stageScores[4]=0;stageNames[4]="最五赛道";
            stageScores[5]=0;stageNames[5]="第六赛道";
            stageScores[6]=0;stageNames[6]="第七赛道";
            stageScores[7]=0;stageNames[7]="第八赛道";
            stageScores[8]=0;stageNames[8]="最终赛道";
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }
    //RecordComparator：总是返回1
    public int compare(byte[] a,byte[] b) {
        // Answers 1, which is RecordComparator.FOLLOWS, for every pair, so it puts no real order
        // on the records; hasScores passes it in but only counts them.
        return 1;
    }
    //RecordFilter：匹配所有记录
    public boolean matches(byte[] a) throws IllegalArgumentException {
        return true;
    }
    /**
     * 写入一条分数记录：找到同名记录就覆盖它，否则新增一条记录。
     */
    public boolean saveScore(int s,String n) {
        // Ends as the ID of the record whose name equals n, or as -1 once any other name has been
        // read; a match found later overwrites the -1.
        int i=0;//记录编号
        try {
            //处理同名
            records.reset();
            while(records.hasNextElement())
            {
                int id=records.nextRecordId();
                // The fields are read back in the order they were written: the score first, then
                // the name.
                ByteArrayInputStream bais=new ByteArrayInputStream(store.getRecord(id));//把记录转化为字节输入流
                DataInputStream ds=new DataInputStream(bais);   //把字节输入流转化为数据流
                try {
                    // The score is read only to reach the name after it, and is then discarded.
                    ds.readInt();//分数
                    String bb=ds.readUTF();//名字 
                    // Names match by exact, case-sensitive equality; with records (120,"A") as ID
                    // 1 and (80,"B") as ID 2, saveScore(150,"B") sets i to -1 and then to 2, and
                    // record 2 is replaced.
                    if (bb.equals(n)) {//重名
                        i=id;
                        break;
                    }
                    i=-1;//没有同名时新增一条记录
                }catch (EOFException ex) {System.out.println(ex);ex.printStackTrace();}
            }
        }catch(RecordStoreException ex)
        {
            System.out.println(ex);
            ex.printStackTrace();
        }catch(IOException ex)
        {
            System.out.println(ex);
            ex.printStackTrace();
        }
        //创建记录
        ByteArrayOutputStream baos=new ByteArrayOutputStream();//一个byte输出流
        DataOutputStream ds=new DataOutputStream(baos);
        try
        {
            // Same layout as addScore: an int score, then the name as writeUTF's length-prefixed
            // bytes.
            ds.writeInt(s);
            ds.writeUTF(n);
        }
        catch(IOException ex)
        {
            System.out.println(ex);
            ex.printStackTrace();
        }
        byte[] record=baos.toByteArray();
        //写记录
        try
        {
            // Adds a record, or replaces the matching one whole, old score and name both.
            if (i<0) store.addRecord(record,0,record.length);
            else store.setRecord(i, record,0,record.length);
            // True only when the add or the replace succeeded; the new score replaces the old one
            // even when it is lower.
            return true;
        }catch(RecordStoreException ex)
        {
            System.out.println(ex);
            ex.printStackTrace();
            
        }
        return false;
    }
    //新增一条分数记录
    public void addScore(int s,String n) {
        // Appends without looking for an existing name, so repeated calls leave several records
        // with the same name.
        ByteArrayOutputStream baos=new ByteArrayOutputStream();//一个byte输出流
        DataOutputStream ds=new DataOutputStream(baos);
        try
        {
            ds.writeInt(s);//分数
            ds.writeUTF(n);//名字
        }
        catch(IOException ex)
        {
            System.out.println(ex);
            ex.printStackTrace();
        }
        byte[] record=baos.toByteArray();
        try
        {
            store.addRecord(record,0,record.length);
        }catch(RecordStoreException ex)
        {
            System.out.println(ex);
            ex.printStackTrace();
        }
    }
    /**
     * 记录存储中是否已有记录。
     */
    public boolean hasScores() {
        // as counts the records through a separate enumeration, which is destroyed after counting;
        // any count above zero gives true.
        boolean a=false;
        int as=0;
        RecordEnumeration r=null;
        try {
            r=store.enumerateRecords(null,this,true);
            r.reset();
            while(r.hasNextElement())
            {
                r.nextRecordId();
                as++;
            }
            r.destroy();
            }catch(RecordStoreException ex)
        {
            System.out.println(ex);
            ex.printStackTrace();
        }
        if (as>0){a=true;}
        return a;
    }
    /**
     * Appends one record per stage in index order, 0 to 8; nothing is replaced, so each call adds
     * nine more records.
     */
    public void saveStages() {     
        for (int a=0; a<stageCount; a++) {
            addScore(stageScores[a],stageNames[a]);
        }
    }
    public void loadStages() {
        try {
            RecordEnumeration r=store.enumerateRecords(null,null,true);
            int a=0;
            // Walks the enumeration from its end; stage a receives the a-th record visited, up to
            // the last stage.
            while(a<stageCount && r.hasPreviousElement())//反向遍历
            {
                int id=r.previousRecordId();
                ByteArrayInputStream bais=new ByteArrayInputStream(store.getRecord(id));
                DataInputStream ds=new DataInputStream(bais);   //把字节输入流转化为数据流
                try {
                    int aa=ds.readInt();//分数
                    String bb=ds.readUTF();//名字
                    // With fewer than nine records the remaining stages keep their current values,
                    // and records past the ninth are not read.
                    stageScores[a]=aa;//倒入分数
                    stageNames[a]=bb;//倒入名
                }catch (EOFException ex) {System.out.println(ex);ex.printStackTrace();}
                // a advances even when a record fails to parse, so that stage keeps its old score
                // and name.
                a++;
            }
            r.destroy();
        }catch(RecordStoreException ex)
        {
            System.out.println(ex);
            ex.printStackTrace();
        }catch(IOException ex)
        {
            System.out.println(ex);
            ex.printStackTrace();
        }
    }
}
