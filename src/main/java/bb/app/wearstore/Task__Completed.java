/*
 * Callback that receives the reply string of a finished background request.
 */
package bb.app.wearstore;

public interface Task__Completed {
	void onTaskComplete(String result);
}
