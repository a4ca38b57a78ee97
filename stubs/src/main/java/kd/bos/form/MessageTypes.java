// Stand-in for the host platform (kd.bos): the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
