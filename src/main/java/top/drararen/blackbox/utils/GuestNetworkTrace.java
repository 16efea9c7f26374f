/*
 * Wraps intercepted network and socket calls so that each runs through invoke, which sorts the
 * call by its api name, runs it through the supplied Call, and returns or rethrows the call's own
 * outcome while emitting diagnostic events along the way. A socket is tracked from the moment a
 * socket call returns a FileDescriptor: a SocketState is stored in the shared SOCKETS registry
 * under that descriptor. Later connect, poll, SO_ERROR reads, I/O and close on the same descriptor
 * look that state up, so their events share one socket id and the connect's request id. A connect
 * that fails as pending marks the socket connecting, a later poll with revents reports readiness
 * once, and the SO_ERROR read settles success or failure.
 */
package top.drararen.blackbox.utils;

import android.os.SystemClock;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.net.InetAddress;

import org.json.JSONObject;

public final class GuestNetworkTrace {
    /**
     * Deferred form of the real call; each path through invoke runs it once and passes on whatever
     * it returns or throws.
     */
    public interface Call { Object run() throws Throwable; }

    /**
     * Per-descriptor state shared by all calls; entries are added when socket returns a descriptor
     * and removed in invoke's finally block on close.
     */
    private static final WeakSocketRegistry<FileDescriptor, SocketState> SOCKETS =
            new WeakSocketRegistry<>(4096);
    /**
     * Resolved once at class load; when it is null, number() returns null for every descriptor and
     * events log fd=null.
     */
    private static final Method FD_NUMBER = findFdNumberMethod();

    private GuestNetworkTrace() {
    }

    /**
     * Looks up a hidden accessor by name on FileDescriptor and makes it callable; any reflective
     * or runtime failure gives null instead of failing class initialisation.
     */
    private static Method findFdNumberMethod() {
        try {
            Method method = FileDescriptor.class.getDeclaredMethod("getInt$");
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns the descriptor's integer for log fields, or null when fd is null, the accessor is
     * missing, the call fails or the value is negative (so -1 is logged as fd=null).
     */
    private static Integer number(FileDescriptor fd) {
        if (fd == null || FD_NUMBER == null) return null;
        try {
            int value = (Integer) FD_NUMBER.invoke(fd);
            return value >= 0 ? value : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static SocketState find(FileDescriptor fd) {
        return SOCKETS.get(fd);
    }

    /**
     * Scans every StructPollfd[] argument after poll returns. For tracked sockets still connecting
     * that have non-zero revents, it emits NETWORK_CONNECT_READY once per socket by setting
     * readyObserved. At most 8 events come from one array, because emitted is only incremented
     * once the other conditions hold.
     */
    private static void observePoll(Object[] args) {
        if (args == null) return;
        for (Object arg : args) {
            if (!(arg instanceof StructPollfd[])) continue;
            int emitted = 0;
            for (StructPollfd poll : (StructPollfd[]) arg) {
                if (poll == null || poll.fd == null || poll.revents == 0) continue;
                SocketState state = find(poll.fd);
                if (state != null && state.connecting && !state.readyObserved && emitted++ < 8) {
                    state.readyObserved = true;
                    GuestDiagnostics.event("NETWORK_CONNECT_READY", "socket=" + state.id
                            + " revents=" + poll.revents + " success=requires_SO_ERROR_result");
                }
            }
        }
    }

    public static Object invoke(String api, Object[] args, Call call) throws Throwable {
        // Calls made while a diagnostic context is active skip all tracing and state updates.
        if (DiagnosticContext.active()) return call.run();
        boolean dns = "android_getaddrinfo".equals(api) || "getaddrinfo".equals(api);
        boolean connect = "connect".equals(api);
        boolean socket = "socket".equals(api);
        boolean close = "close".equals(api);
        boolean poll = "poll".equals(api);
        // Only getsockoptInt(fd, SOL_SOCKET, SO_ERROR) counts; any other option read falls through
        // to the untraced path below.
        boolean socketError = "getsockoptInt".equals(api) && args != null && args.length >= 3
                && args[1] instanceof Integer && args[2] instanceof Integer
                && ((Integer) args[1]) == OsConstants.SOL_SOCKET
                && ((Integer) args[2]) == OsConstants.SO_ERROR;
        boolean io = "read".equals(api) || "write".equals(api) || "sendto".equals(api)
                || "recvfrom".equals(api) || "sendmsg".equals(api) || "recvmsg".equals(api);
        // Any api outside these groups runs untraced.
        if (!dns && !connect && !socket && !close && !io && !poll && !socketError) return call.run();

        FileDescriptor fd = null;
        if (args != null) {
            // The first FileDescriptor argument is taken as the socket; socket() has none, so its
            // state stays null until the result is registered.
            for (Object arg : args) if (arg instanceof FileDescriptor) { fd = (FileDescriptor) arg; break; }
        }
        SocketState state = fd == null ? null : find(fd);
        // I/O, close and SO_ERROR reads on descriptors missing from SOCKETS run untraced; dns,
        // connect, socket and poll are traced even without a state.
        if (!dns && !connect && !socket && !poll && state == null) return call.run();

        Integer fdNumber = number(fd);
        // Each traced call gets a fresh id, but an SO_ERROR read below swaps it for the connect's
        // id so its outcome lines up with that connect's begin event.
        long requestId = GuestDiagnostics.nextId();
        long started = SystemClock.elapsedRealtime();
        // For dns and connect the destination is parsed from the arguments; otherwise the one
        // stored by the socket's last connect is reused, or null for an untracked socket.
        JSONObject destination = (dns || connect) ? NetworkObservation.destination(args, dns) : (state == null ? null : state.destination);
        // Storing the connect id and destination on the state lets later SO_ERROR and I/O events
        // on this socket report them.
        if (connect && state != null) {
            state.connectRequest = requestId;
            state.destination = destination;
        }
        if (socketError && state != null && state.connectRequest != 0) {
            requestId = state.connectRequest;
        }
        // Base key=value fields shared by every event of this call; socket=0 marks an untracked or
        // not-yet-created socket.
        String fields = "id=" + requestId + " api=" + api + " socket=" + (state == null ? 0 : state.id) + " fd=" + fdNumber;
        boolean numericProbe = false;
        // Reads hint flags reflectively from any StructAddrinfo argument; numericProbe becomes
        // true when the AI_NUMERICHOST bit is set in ai_flags.
        if (dns && args != null) {
            for (Object arg : args) {
                if (arg == null || !"android.system.StructAddrinfo".equals(arg.getClass().getName())) continue;
                try {
                    int flags = arg.getClass().getField("ai_flags").getInt(arg);
                    int family = arg.getClass().getField("ai_family").getInt(arg);
                    numericProbe = (flags & OsConstants.AI_NUMERICHOST) != 0;
                    fields += " dnsFlags=" + flags + " family=" + family + " numericProbe=" + numericProbe;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    fields += " dnsHints=unavailable";
                }
            }
            // The third argument, when it is an Integer, is logged as the network id.
            if (args.length > 2 && args[2] instanceof Integer) fields += " netId=" + args[2];
        }
        if (dns && args != null) {
            for (Object arg : args) if (arg instanceof String) {
                String host = (String) arg;
                // The first String argument is logged as the host only if it has at most 253
                // characters and contains no '/' or '?'; anything else is logged as [redacted].
                boolean lowEntropy = host.length() <= 253 && !host.contains("/") && !host.contains("?");
                fields += " host=" + (lowEntropy ? host : "[redacted]");
                break;
            }
        }
        if (connect && args != null) {
            // Each InetAddress argument is logged by address, and the argument after it is logged
            // as the port when it is an Integer.
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof InetAddress) {
                    fields += " ip=" + ((InetAddress) args[i]).getHostAddress();
                    if (i + 1 < args.length && args[i + 1] instanceof Integer) {
                        fields += " port=" + args[i + 1];
                    }
                }
            }
        }
        // Begin events exist only for dns and connect; socket, poll, SO_ERROR and I/O calls report
        // only after they return.
        if (dns || connect) GuestDiagnostics.event("NETWORK_BEGIN", fields);
        if (dns || connect) {
            NetworkObservation.emit(api, "begin", requestId, state == null ? 0 : state.id, 0L, destination, null, -1);
        }
        try {
            Object result = call.run();
            // A new SocketState is registered under the returned descriptor, and its id labels
            // every later event on that descriptor.
            if (socket && result instanceof FileDescriptor) {
                state = new SocketState();
                Integer created = number((FileDescriptor) result);
                SOCKETS.put((FileDescriptor) result, state);
                GuestDiagnostics.event("SOCKET_CREATED", "socket=" + state.id + " fd=" + created);
            } else if (poll) {
                // revents are read here, after the call, because poll fills them in when it
                // returns.
                observePoll(args);
            } else if (socketError && state != null && state.connecting && result instanceof Integer) {
                int error = (Integer) result;
                GuestDiagnostics.event(error == 0 ? "NETWORK_CONNECT_CONFIRMED" : "NETWORK_CONNECT_FAILED",
                        fields + " socketError=" + error);
                state.connecting = false;
                NetworkObservation.emit("socket_error_check", error == 0
                        ? "socket_connected_not_http_success" : "failed", requestId,
                        state.id, SystemClock.elapsedRealtime() - started, destination, null, error);
            } else if (io && state != null) {
                // Updates happen under the state's monitor so that concurrent calls on one socket
                // do not lose increments to the plain long counters.
                synchronized (state) {
                    state.calls++;
                    if (result instanceof Number) {
                        // Negative results add 0 bytes, and non-Number results count a call but no
                        // bytes.
                        state.bytes += Math.max(0L, ((Number) result).longValue());
                    }
                    // Sample the first three calls, then every 32nd.
                    if (state.calls <= 3 || state.calls % 32 == 0) {
                        // Reported calls are therefore 1, 2, 3, 32, 64, 96 and so on, each
                        // carrying running totals rather than per-call values.
                        GuestDiagnostics.event("NETWORK_IO", fields + " result=" + GuestDiagnostics.result(result)
                                + " aggregateCalls=" + state.calls + " aggregateBytes=" + state.bytes
                                + " sampling=first3_then_every32");
                        JSONObject metrics = NetworkObservation.copy(destination);
                        OperationalDiagnostics.put(metrics, "io_calls", state.calls);
                        OperationalDiagnostics.put(metrics, "io_bytes", state.bytes);
                        NetworkObservation.emit(api, "sampled_io_not_http_success", requestId,
                                state.id, SystemClock.elapsedRealtime() - started, metrics, null, -1);
                    }
                }
            } else if (close && state != null) {
                // Close reports the socket's final totals; the registry entry is removed in
                // finally.
                GuestDiagnostics.event("SOCKET_CLOSED", fields + " aggregateCalls=" + state.calls + " aggregateBytes=" + state.bytes);
            } else if (dns || connect) {
                // A connect that returns normally is no longer pending, so a later SO_ERROR read
                // is not logged as a connect outcome.
                if (connect && state != null) state.connecting = false;
                String resultSummary = GuestDiagnostics.result(result);
                // A DNS result is summarised as a comma-terminated address list; for example, two
                // addresses give "a,b,".
                if (dns && result instanceof InetAddress[]) {
                    StringBuilder addresses = new StringBuilder();
                    for (InetAddress address : (InetAddress[]) result) {
                        addresses.append(address.getHostAddress()).append(',');
                    }
                    resultSummary = addresses.toString();
                }
                GuestDiagnostics.event("NETWORK_RETURN", fields
                        + " durationMs=" + (SystemClock.elapsedRealtime() - started)
                        + " result=" + resultSummary);
                if (dns && result instanceof InetAddress[]) {
                    // address_count is added to the destination object that is passed to emit just
                    // below.
                    OperationalDiagnostics.put(destination, "address_count", ((InetAddress[]) result).length);
                }
                NetworkObservation.emit(api, "call_completed_not_http_status", requestId,
                        state == null ? 0 : state.id, SystemClock.elapsedRealtime() - started, destination, null, -1);
            }
            return result;
        } catch (Throwable t) {
            // NetworkDiagnosticPolicy.pending treats a connect failing with 115 or 11, or an I/O
            // call failing with 11, as pending rather than failed.
            boolean pending = NetworkDiagnosticPolicy.pending(api, NetworkObservation.errno(t));
            // Only a pending connect leaves the socket connecting; readyObserved is reset so the
            // next poll can report readiness for this attempt.
            if (connect && state != null) {
                state.connecting = pending;
                state.readyObserved = false;
            }
            Integer dnsCode = NetworkObservation.gai(t);
            // A DNS failure counts as a numeric probe when the hints asked for AI_NUMERICHOST or
            // the stack shows the numeric-address parser.
            boolean numericFailure = dns && (numericProbe
                    || NetworkDiagnosticPolicy.numericProbe(t));
            String dnsResult = NetworkDiagnosticPolicy.dnsResult(numericFailure, dnsCode,
                    OsConstants.EAI_NONAME, OsConstants.EAI_NODATA);
            // Precedence runs expected numeric miss, then numeric probe without a getaddrinfo
            // code, then pending, then generic error; for example, a numeric probe failing with
            // EAI_NONAME logs DNS_NUMERIC_PARSE_MISS.
            String code = "expected_numeric_probe_miss".equals(dnsResult) ? "DNS_NUMERIC_PARSE_MISS"
                    : numericFailure && dnsCode == null ? "DNS_NUMERIC_PROBE_ERROR"
                    : (pending ? "NETWORK_PENDING" : "NETWORK_ERROR");
            GuestDiagnostics.event(code, fields + " durationMs=" + (SystemClock.elapsedRealtime() - started)
                    + " error=" + GuestDiagnostics.error(t));
            NetworkObservation.emit(api, numericFailure ? dnsResult
                            : pending ? "pending" : "failed", requestId,
                    state == null ? 0 : state.id, SystemClock.elapsedRealtime() - started,
                    destination, t, -1);
            // The original Throwable is rethrown so that the caller sees the same failure it would
            // see without tracing.
            throw t;
        } finally {
            // Removal happens whether close succeeded or threw.
            if (close && fd != null) SOCKETS.remove(fd);
        }
    }

    /**
     * Per-socket state whose id is fixed at creation and logged as socket=. calls and bytes change
     * only under this object's monitor, while the connect fields are volatile because they are
     * written outside it.
     */
    private static final class SocketState {
        final long id = GuestDiagnostics.nextId();
        long calls;
        long bytes;
        volatile boolean connecting;
        volatile boolean readyObserved;
        volatile long connectRequest;
        volatile JSONObject destination;
    }
}
