/*
 * A read-only Swing table model that lists the parameters of the ObexAppParameter in parm, one row
 * per parameter. Each row reads the same index from parm's three parallel vectors, so parm must be
 * set before the table asks for rows.
 */
package com.sun.kvem.netmon.obex;

import com.sun.kvem.util.ToolkitResources;

import javax.swing.table.AbstractTableModel;

class AppParamTableModel extends AbstractTableModel {
   /**
    * These are resource keys, resolved through ToolkitResources when a header is drawn.
    */
   private final String columnNames[] = {
       "NETMON_TABLEHEADER_INDEX",
       "NETMON_OBEX_TYPE",
       "NETMON_OBEX_VALUE",
       "NETMON_OBEX_SIZE"
   };
   ObexAppParameter parm;
   
   public String getColumnName(int column) { 
      return ToolkitResources.getString(columnNames[column]); 
   }
   public int getRowCount()    { return parm.types.size(); }
   public int getColumnCount() { return columnNames.length; }
   public Object getValueAt(int row, int column) {
      switch (column) {
         case 0:
            // The index column counts from 1, so row 0 shows 1.
            return new Integer(row + 1);
         case 1:
            return (String) parm.types.elementAt(row);
         case 2:
            return (String) parm.values.elementAt(row);
         case 3:
            return (String) parm.lengths.elementAt(row);
         default:
            return null;
      }
   }
   public boolean isCellEditable(int row, int column) { return false;
   }
   public void setValueAt(Object value, int row, int col) {}
}
