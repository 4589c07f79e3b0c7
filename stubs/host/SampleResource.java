// Sample application bean of the launcher: exported as com.e1c:type=Sample, with guarded members
// (operator reads, admin writes and resets) and an open one, to try export and roles from a client.
package host;

import com.e1c.chassis.app.jmx.mbean.api.RolesAllowed;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.e1c:type=Sample", description = "Sample resource of the launcher")
public class SampleResource {
    private volatile String message = "hello";

    @ManagedAttribute
    @RolesAllowed("operator")
    public String getMessage() {
        return message;
    }

    @ManagedAttribute
    @RolesAllowed("admin")
    public void setMessage(String message) {
        this.message = message;
    }

    @ManagedOperation
    @RolesAllowed("admin")
    public void reset() {
        message = "hello";
    }

    @ManagedAttribute
    public int getLength() {
        return message.length();
    }
}
