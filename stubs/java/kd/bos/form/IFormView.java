/*
 * Stand-in for the platform's form view: the page ids the push target is chosen from (there are
 * no forms here; the scheduled tasks pass none).
 */
package kd.bos.form;

public interface IFormView {

	String getPageId();

	IFormView getMainView();
}
