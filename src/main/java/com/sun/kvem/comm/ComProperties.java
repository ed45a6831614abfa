package com.sun.kvem.comm;

import java.util.Enumeration;

import javax.comm.CommPortIdentifier;

/**
 * Serial port settings for the terminal, plus the indices last chosen in the preferences dialog.
 */
public class ComProperties {
  /**
   * Empty when no serial port is found by the constructor.
   */
  private String portName = "";   // default port is first serial port in system
  private int baudRate = 115200;   // default baudRate is 115200
  private int dataBits = 8;       // default dataBits
  private int parity = 0;         // default parity is NONE
  private int stopBits = 1;       // default stopBits
  private int flowControl = 2;    // default flow control
  private boolean DataBitsfullState = true ;  // shows if full state of precomp
                                              // window must be set
  private boolean StopBitsfullState = true ; // shows if full state of precomp
                                           // window must be set
  private String SelectedPortName = "";
  /**
   * Selection indices, in order: data bits, stop bits, parity, flow control, baud rate, as set by
   * setIndArr.
   */
  private int PrevIndArr[] = {3,7,0,0,2};

  public void setDataBitsFullScreen( boolean val ) {
    DataBitsfullState = val;
  }

  public void setStopBitsFullScreen( boolean val  ) {
    StopBitsfullState = val;
  }

  public boolean isDataBitsFullState() {
    return DataBitsfullState;
  }

  public boolean isStopBitsFullState() {
    return StopBitsfullState;
  }

  public void setIndArr( String port, int dB, int sB, int par, int flow,
      int bR ) {
    SelectedPortName = port ;
    PrevIndArr[0] = dB;
    PrevIndArr[1] = sB;
    PrevIndArr[2] = par;
    PrevIndArr[3] = flow;
    PrevIndArr[4] = bR;
  }

  public String getSelectedPortName() {
    return SelectedPortName ;
  }

  public int getIndArr( int indx ) {
    // indx must be 0 to 4, or the array access throws.
    return PrevIndArr[indx];
  }

  public ComProperties() {
    // trying to find any serial port in system and set
    // its name as default port
    Enumeration portList = CommPortIdentifier.getPortIdentifiers();
    CommPortIdentifier portId;
    while (portList.hasMoreElements()) {
      portId = (CommPortIdentifier) portList.nextElement();
      // The first serial port listed is taken; ports of other types are skipped.
      if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
          portName = portId.getName();
          break;
      }
    }
  }

  public int getBaudRate() {
    return baudRate;
  }

  public int getDataBits() {
    return dataBits;
  }

  public int getFlowControl() {
    return flowControl;
  }

  public int getParity() {
    return parity;
  }

  public String getPortName() {
    return portName;
  }

  public int getStopBits() {
    return stopBits;
  }

  public void setBaudRate( int baudRate ) {
    this.baudRate = baudRate;
  }

  public void setDataBits( int dataBits ) {
    this.dataBits = dataBits;
  }

  public void setFlowControl( int flowControl ) {
    this.flowControl = flowControl;
  }

  public void setParity( int parity ) {
    this.parity = parity;
  }

  public void setPortName( String portName ) {
    this.portName = portName;
  }

  public void setStopBits( int stopBits ) {
    this.stopBits = stopBits;
  }

  public void setDataBitsIndArr( int val ) {
    PrevIndArr[0] = val ;
  }

  void setStopBitsIndArr( int val ) {
    // Writes slot 3, which setIndArr uses for flow control, not slot 1 used for stop bits.
    PrevIndArr[3] = val ;
  }

}
