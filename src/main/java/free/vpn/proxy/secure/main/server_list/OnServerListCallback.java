/*
 * Receives the outcome of a server list fetch, either the parsed servers or an error message.
 */
package free.vpn.proxy.secure.main.server_list;

import free.vpn.proxy.secure.model.Server;

import java.util.List;

public interface OnServerListCallback {
    void onServerListDoneSuccess(List<Server> mListServer);
    void onServerListDoneWithError(String msg);
}
