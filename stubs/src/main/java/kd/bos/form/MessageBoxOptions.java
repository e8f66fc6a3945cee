// Stand-in of the host platform: buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions { YesNo, OKCancel }
