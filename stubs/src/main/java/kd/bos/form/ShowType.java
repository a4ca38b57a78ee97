// Stand-in for the host platform (kd.bos): where a form opens.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
