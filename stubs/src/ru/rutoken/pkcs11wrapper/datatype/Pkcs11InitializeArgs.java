package ru.rutoken.pkcs11wrapper.datatype;

/** Stand-in for the PKCS#11 wrapper's C_Initialize arguments. */
public final class Pkcs11InitializeArgs {
    /**
     * Stored only: nothing reads this flag, while a real C_Initialize receives it as
     * CKF_OS_LOCKING_OK.
     */
    private final boolean osLockingOk;

    private Pkcs11InitializeArgs(boolean osLockingOk) {
        this.osLockingOk = osLockingOk;
    }

    public static final class Builder {
        private boolean osLockingOk;

        public Builder setOsLockingOk(boolean osLockingOk) {
            this.osLockingOk = osLockingOk;
            return this;
        }

        public Pkcs11InitializeArgs build() {
            return new Pkcs11InitializeArgs(osLockingOk);
        }
    }
}
