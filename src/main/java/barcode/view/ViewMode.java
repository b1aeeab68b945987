/*
 * Lists the two display modes a view can use, background or overlay.
 */
package barcode.view;

public enum ViewMode {
  /** 背景模式 */
  background,

  /** 叠加信息模式 */
  overlay,
}
