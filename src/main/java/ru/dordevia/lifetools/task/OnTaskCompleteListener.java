/*
 * Task callback adding an error path with the failure message.
 */
package ru.dordevia.lifetools.task;

public interface OnTaskCompleteListener<E> extends OnCompleteListener<E> {
	public void error(String error);
}
