// Stand-in of the host platform: kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes { Save }
