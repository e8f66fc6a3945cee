// Stand-in of the host platform: state a record form is opened in.
package kd.bos.bill;

public enum OperationStatus { ADDNEW, EDIT, VIEW }
