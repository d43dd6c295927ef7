/*
 * Defines the GATT requests that OperationQueue runs one at a time: characteristic reads and
 * writes, and descriptor reads and writes. execute starts the request through the profile owner's
 * BluetoothGatt, stamps startedAt, counts the attempt and stores in inFlight whether the stack
 * accepted the request. When the result arrives, complete clears inFlight and hands the target and
 * status to the profile's listener, or to the profile itself when no listener is set. The factory
 * methods build operations with the default 4000 ms timeout and two tries.
 */
package com.pelvador.bluetooth.le.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.SystemClock;

import app.util.HexUtils;

import java.util.UUID;

public class GattOperations {

    GattOperations() {}

    static final CharacteristicRead newCharacteristicRead(
            BleProfile profile, BluetoothGattCharacteristic characteristic, Object tag) {
        return new CharacteristicRead(profile, characteristic, tag);
    }

    static final CharacteristicWrite newCharacteristicWrite(
            BleProfile profile, BluetoothGattCharacteristic characteristic,
            Object tag, byte[] data, boolean withResponse) {
        return new CharacteristicWrite(
                profile, characteristic, tag, data, withResponse);
    }

    static final DescriptorWrite newDescriptorWrite(
            BleProfile profile, BluetoothGattDescriptor descriptor, byte[] value) {
        return new DescriptorWrite(profile, descriptor, value);
    }

    /**
     * Holds the state the queue reads: timeoutMs for the timeout it schedules, maxTries and
     * attempts for retries, and inFlight to tell whether the head is waiting on the stack. Bit 1
     * of flags marks a write, and bit 8 marks a write without response.
     */
    abstract static class Operation {
        // Fields
        protected final  int flags;
        protected BleProfile session;

        /**
         * True only between an accepted execute and either complete or the queue clearing it
         * before a retry.
         */
        protected boolean inFlight;
        protected int timeoutMs;
        protected int maxTries;
        /**
         * Counts every execute call, including ones the stack rejected.
         */
        protected int attempts;
        protected long startedAt;

        // Constructor
        private Operation(BleProfile profile, int timeoutMs, int maxTries, int flags) {
            session = profile;
            this.flags = flags;
            this.timeoutMs = timeoutMs;
            this.maxTries = maxTries;
        }

        abstract Object getTarget();
        abstract boolean execute();
        abstract void complete(Object target, int status);

        /**
         * attempts includes the first try, so maxTries 2 allows one retry: the first execute sets
         * attempts to 1, a failure retries, attempts becomes 2, and the next failure completes the
         * operation.
         */
        boolean hasExhaustedRetries() {
            return attempts >= maxTries;
        }

        /**
         * Example: flags 9 (1|8) answers true here and in isWrite, while flags 1 answers true only
         * in isWrite.
         */
        boolean isWriteWithoutResponse() {
            return (flags & 8) == 8;
        }

        /**
         * OperationQueue uses this to choose the write timing slot.
         */
        boolean isWrite() {
            return (flags & 1) == 1;
        }

    }

    static class CharacteristicRead extends Operation {

        private static final String TAG = "d$b";
        private final BluetoothGattCharacteristic characteristic;
        /**
         * The caller's tag, passed back unchanged as the tag argument of onCharacteristicRead.
         */
        private final Object context;

        /**
         * Defaults are a 4000 ms timeout and two tries; reads carry flags 0.
         */
        CharacteristicRead(BleProfile session, BluetoothGattCharacteristic characteristic, Object context) {
            this(session, characteristic, context, 4000, 2);
        }

        CharacteristicRead(BleProfile session,
                           BluetoothGattCharacteristic characteristic, Object context,
                           int timeoutMs, int maxTries) {

            super(session, timeoutMs, maxTries, 0);
            this.characteristic = characteristic;
            this.context = context;
        }

        @Override
        boolean execute() {

            // startedAt is taken before the call; inFlight holds readCharacteristic's result,
            // which is false when the request could not be started.
            BluetoothGatt gatt = session.getOwner().getGatt();
            startedAt = SystemClock.elapsedRealtime();
            inFlight = gatt.readCharacteristic(characteristic);
            ++attempts;
            return inFlight;
        }

        @Override
        Object getTarget() {
            return characteristic;
        }

        /**
         * target is whatever the queue passes, which is null after a retry that failed to start,
         * so the cast can yield null.
         */
        @Override
        void complete(Object target, int status) {

            BluetoothGattCharacteristic value = (BluetoothGattCharacteristic) target;
            // Falls back to the profile itself when it has no listener.
            GattCallback cb = session.listener;
            cb = (cb != null)? cb : session;
            inFlight = false;
            cb.onCharacteristicRead(value, context, status);
        }

        @Override
        public String toString() {

            // A null characteristic prints as null; the summary shows inFlight, the characteristic
            // UUID, the profile UUID, the timeout and maxTries.
            UUID uuid = (characteristic != null) ? characteristic.getUuid() : null;
            return "["
                    + TAG + ": "
                    + "fire=" + inFlight + ", "
                    + "chars=" + uuid + ", "
                    + "svc=" + session.getUuid() + ", "
                    + "timeout=" + timeoutMs + ", "
                    + "maxTry=" + maxTries + "]";
        }

    }

    static class CharacteristicWrite extends Operation {

        private static final String TAG = "d$e";
        private final BluetoothGattCharacteristic characteristic;
        private final Object context;

        private final byte[] data;

        CharacteristicWrite(BleProfile session,
                            BluetoothGattCharacteristic characteristic,
                            Object context, byte[] data, boolean withResponse) {
            // Uses the same defaults as reads: 4000 ms and two tries.
            this(session,characteristic, context, data, withResponse, 4000,
                    2);
        }

        CharacteristicWrite(BleProfile session,
                            BluetoothGattCharacteristic characteristic, Object context,
                            byte[] data, boolean withResponse, int timeoutMs, int maxTries) {

            // 1 marks a write, 8 marks a write without response
            super(session, timeoutMs, maxTries,( (withResponse) ?
                    1 :
                    9));
            this.characteristic = characteristic;
            this.context = context;
            this.data = data;
        }


        @Override
        boolean execute() {

            // Value and write type are set on the characteristic object right before each write,
            // so a retry re-sends this operation's data and type even if the object was changed in
            // between.
            int writeType = (isWriteWithoutResponse()) ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE :
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            BluetoothGatt gatt = session.getOwner().getGatt();
            startedAt = SystemClock.elapsedRealtime();
            characteristic.setValue(data);
            characteristic.setWriteType(writeType);
            inFlight = gatt.writeCharacteristic(characteristic);
            ++attempts;
            return inFlight;
        }

        @Override
        Object getTarget() {
            return characteristic;
        }

        @Override
        void complete(Object target, int status) {

            BluetoothGattCharacteristic value = (BluetoothGattCharacteristic) target;
            GattCallback cb = session.listener;
            cb = (cb != null) ? cb : session;

            inFlight = false;
            // Reports to onCharacteristicWrite with the caller's tag, using the same listener
            // fallback as reads.
            cb.onCharacteristicWrite(value, context, status);
        }

        @Override
        public String toString() {

            UUID uuid = (characteristic != null) ? characteristic.getUuid() : null;
            // Data bytes are joined with commas by HexUtils.join; null data prints as null.
            String dataStr = (data != null) ? HexUtils.join(data, ",") : null;
            return "["
                    + TAG + ": "
                    + "fire=" + inFlight + ", "
                    + "chars=" + uuid + ", "
                    + "data=[" + dataStr + "], "
                    + "svc=" + session.getUuid() + ", "
                    + "timeout=" + timeoutMs + ", "
                    + "maxTry=" + maxTries + "]";
        }

    }

    /**
     * Built with no profile, a zero timeout and zero tries. hasExhaustedRetries is therefore true
     * from the start, so the queue never retries it. The zero timeout means no timeout is
     * scheduled for it.
     */
    static class DescriptorRead extends Operation {

        private static final String TAG = "d$c";

        private BluetoothGattDescriptor descriptor;

        protected DescriptorRead() {
            super(null, 0, 0, 0);
        }

        @Override
        boolean execute() {

            BluetoothGatt gatt = session.getOwner().getGatt();
            startedAt = SystemClock.elapsedRealtime();
            inFlight = gatt.readDescriptor(descriptor);
            ++attempts;
            return inFlight;
        }

        @Override
        Object getTarget() {
            return descriptor;
        }

        /**
         * Reports to onDescriptorRead, with the same listener fallback as the characteristic
         * operations.
         */
        @Override
        void complete(Object target, int status) {

            BluetoothGattDescriptor value = (BluetoothGattDescriptor) target;
            GattCallback cb = session.listener;
            cb = (cb != null)? cb : session;
            inFlight = false;
            cb.onDescriptorRead(value, status);
        }

        @Override
        public String toString() {

            UUID uuid = (descriptor != null) ? descriptor.getUuid() : null;
            return "["
                    + TAG + ": "
                    + "fire=" + inFlight + ", "
                    + "descriptor=" + uuid + ", "
                    + "svc=" + session.getUuid() + ", "
                    + "timeout=" + timeoutMs + ", "
                    + "maxTry=" + maxTries + "]";
        }

    }

    static class DescriptorWrite extends Operation {

        private static final String TAG = "d$f";
        private final BluetoothGattDescriptor descriptor;
        /**
         * The bytes stored into the descriptor on each execute.
         */
        private final byte[] value;

        DescriptorWrite(BleProfile session,
                        BluetoothGattDescriptor descriptor, byte[] value) {
            // Defaults are 4000 ms and two tries.
            this(session, descriptor, value, 4000,
                    2);
        }

        DescriptorWrite(BleProfile session,
                        BluetoothGattDescriptor descriptor, byte[] value,
                        int timeoutMs, int maxTries) {

            // Flags 1 mark a write with response, so its timing is recorded in the write slot.
            super(session, timeoutMs, maxTries, 1);
            this.descriptor = descriptor;
            this.value = value;
        }

        @Override
        boolean execute() {

            BluetoothGatt gatt = session.getOwner().getGatt();
            startedAt = SystemClock.elapsedRealtime();
            // The value is set right before writeDescriptor, so each retry re-sends the same
            // bytes.
            descriptor.setValue(value);
            inFlight = gatt.writeDescriptor(descriptor);
            ++attempts;
            return inFlight;
        }

        @Override
        Object getTarget() {
            return descriptor;
        }

        @Override
        void complete(Object target, int status) {

            // The local value is the target descriptor, not the byte field of the same name.
            BluetoothGattDescriptor value = (BluetoothGattDescriptor) target;
            GattCallback cb =  session.listener;
            cb = (cb != null) ? cb : session;

            inFlight = false;
            cb.onDescriptorWrite(value, status);
        }

        @Override
        public String toString() {

            // A null descriptor prints as null; the summary has the same fields as a
            // characteristic read.
            UUID uuid = (descriptor != null) ? descriptor.getUuid() : null;
            return "["
                    + TAG + ": "
                    + "fire=" + inFlight + ", "
                    + "descriptor=" + uuid + ", "
                    + "svc=" + session.getUuid() + ", "
                    + "timeout=" + timeoutMs + ", "
                    + "maxTry=" + maxTries + "]";
        }
    }

}
