/*
 * Stand-in for the QQ forum SDK (not served by any package registry): the callback through which
 * the forum answers a request; infoCode tells which request it answers.
 */
package QQForum;

public interface InfoListener {

    void notifyInfo(int infoCode);
}
