package ru.rutoken.pkcs11wrapper.main;

import java.util.ArrayList;
import java.util.List;

import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PrivateKeyObject;

/** Stand-in for the PKCS#11 wrapper's object search on a session. */
public class Pkcs11ObjectManager {
    private final Pkcs11Session session;
    private final List<Pkcs11Object> objects;

    Pkcs11ObjectManager(Pkcs11Session session, List<Pkcs11Object> objects) {
        this.session = session;
        this.objects = objects;
    }

    /**
     * No attribute template is matched. Objects are picked only by Java class. Only private key
     * objects are hidden before login, whereas a real token hides every object whose CKA_PRIVATE
     * is true.
     */
    public <T extends Pkcs11Object> List<T> findObjectsAtOnce(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Pkcs11Object object : objects) {
            boolean visible = session.isLoggedIn() || !(object instanceof Pkcs11PrivateKeyObject);
            if (visible && type.isInstance(object)) {
                found.add(type.cast(object));
            }
        }
        return found;
    }
}
