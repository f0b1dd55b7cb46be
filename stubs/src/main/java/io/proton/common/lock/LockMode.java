// Stand-in for the product's common module (io.proton.common.lock.LockMode), which no registry serves.
package io.proton.common.lock;

public enum LockMode {
    READ, WRITE
}
