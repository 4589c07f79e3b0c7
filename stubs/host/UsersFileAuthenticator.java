// Stand-in for the host framework's authentication: users are the lines "user = password, role, ..."
// of <config folder>/users.properties; the Subject's principals are the user and its roles.
package host;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

public class UsersFileAuthenticator implements JMXAuthenticator {
    private final Path usersFile;

    public UsersFileAuthenticator(Path usersFile) {
        this.usersFile = usersFile;
    }

    @Override
    public Subject authenticate(Object credentials) {
        if (!(credentials instanceof String[]) || ((String[]) credentials).length != 2) {
            throw new SecurityException("User name and password expected.");
        }
        String user = ((String[]) credentials)[0];
        Properties users = new Properties();
        try (Reader in = Files.newBufferedReader(usersFile)) {
            users.load(in);
        } catch (IOException e) {
            throw new SecurityException("Cannot read " + usersFile, e);
        }
        String[] entry = users.getProperty(user, "").split("\\s*,\\s*");
        if (!users.containsKey(user) || !entry[0].equals(((String[]) credentials)[1])) {
            throw new SecurityException("Invalid user name or password.");
        }
        Set<Principal> principals = new HashSet<>();
        principals.add(new JMXPrincipal(user));
        for (int i = 1; i < entry.length; i++) {
            principals.add(new JMXPrincipal(entry[i]));
        }
        return new Subject(true, principals, Set.of(), Set.of());
    }
}
