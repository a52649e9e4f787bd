package kd.bos.list;

import kd.bos.form.IFormView;

/** Stand-in for the host platform: a list's view. */
public interface IListView extends IFormView {
}
