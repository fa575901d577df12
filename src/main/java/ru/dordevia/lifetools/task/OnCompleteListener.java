/*
 * Callback receiving the data of a successfully completed operation.
 */
package ru.dordevia.lifetools.task;

public interface OnCompleteListener<T> {
	public void success(T data);
}
