/*
 * Static pass-throughs to CallDatabase for stored URLs and promotional messages: reading them as
 * cursors, deleting all of them, by filter or by position, and updating a row by id. Filter
 * arguments are passed on unchanged. Each returned Cursor belongs to the caller, who must close
 * it.
 */
package com.ca.custom;

import android.database.Cursor;

import com.calbelia.db.CallDatabase;

public class CSCustomApis {
    public static Cursor getallurls()
    {
        return CallDatabase.getAllUrls();
    }
    /**
     * Unlike its neighbours this is an instance method, so calling it needs a CSCustomApis object.
     */
    public Cursor getPromotionalMessageCursor()
    {
        return CallDatabase.getPromotionalMessageCursor();
    }
    public static Cursor getPromotionalMessageByFilter(String filter,String filtervalue)
    {
        return CallDatabase.getPromotionalMessageByFilter(filter,filtervalue);
    }
    public static void deleteAllPromotionalMessages()
    {
         CallDatabase.deleteAllPromotionalMessages();
    }
    public static void deletePromotionalMessagebyfilter(String filter,String filtervalue)
    {
        CallDatabase.deletePromotionalMessageByFilter(filter,filtervalue);
    }

    public static void deletePromotionalMessageByPosition(int position)
    {
        CallDatabase.deletePromotionalMessageAt(position);
       // The cursor returned here is discarded, and closed.
       CallDatabase.getPromotionalMessageCursor().close();

    }
    public static void updatePromotionalMessageByFilterByRowId(String filter,String value,String rowId)
    {
        CallDatabase.updatePromotionalMessage(filter,value,rowId);
    }
}
