/*
 * Part of the stand-in school server (see SchoolServer): one group of endpoints, one class per area.
 * register() calls s.on(path, handler) for each service path the app posts to.
 */
package stubs.server;

public interface Endpoints {
    void register(SchoolServer s);
}
