package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the session server (part of {@link StandInServer}): it reads the form fields
 * SessionController sends and answers the session reply it parses. connect opens a session with a
 * generated id and ends any other session of the same user (a duplicate login); a keepalive of a
 * session ended that way is answered with the reason MultipleConnections. The byte
 * counts that open, keepalive and disconnect carry are in the request log. Other methods, and
 * unknown session ids, get an empty session reply.
 */
class SessionServer {
    private final Map<String, String> userOfSession = new HashMap<String, String>();
    private final Set<String> ended = new HashSet<String>();
    private int lastId = 0;

    synchronized String answer(Map<String, String> params) {
        String method = params.get("method");
        String sessionId = params.get("session-id");
        if ("connect".equals(method)) {
            String userId = params.get("user-id");
            for (String other : new HashSet<String>(userOfSession.keySet())) {
                if (userId != null && userId.equals(userOfSession.get(other))) {
                    userOfSession.remove(other);
                    ended.add(other);
                }
            }
            String id = "session-" + (++lastId);
            userOfSession.put(id, userId);
            return reply("<id>" + id + "</id><status>connected</status>");
        }
        if (sessionId == null || !userOfSession.containsKey(sessionId)) {
            boolean kicked = "keepalive".equals(method) && ended.contains(sessionId);
            return reply(kicked ? "<status>MultipleConnections</status>" : "");
        }
        if ("disconnect".equals(method)) {
            userOfSession.remove(sessionId);
        }
        return reply("<id>" + sessionId + "</id>");
    }

    private static String reply(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><session>" + body + "</session>";
    }
}
