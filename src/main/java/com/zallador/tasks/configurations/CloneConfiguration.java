package com.zallador.tasks.configurations;

/**
 * Contains properties that used when a git clone is initiated.
 */
public class CloneConfiguration extends BasicConfiguration {
    private String branch;

    public String getBranch() {
        // A blank branch, including whitespace only, becomes null so the clone uses the remote's
        // default branch.
        if (branch != null && branch.trim().isEmpty()) {
            return null;
        }

        return branch;
    }

    /**
     * Sets the branch name to be cloned from remote repository.
     *
     * @param branch a {@link String} containing the branch name.
     */
    public void setBranch(String branch) {
        this.branch = branch;
    }

    @Override
    public String toString() {
        // Prints the branch through its getter, so a blank branch shows as null; passwords are
        // masked.
        return "CloneConfiguration{" +
                "branch='" + getBranch() + '\'' +
                ", remoteStore=" + getRemoteStore() +
                ", username='" + getUsername() + '\'' +
                ", password='" + mask(getPassword()) + '\'' +
                ", localRepository=" + getLocalRepository() +
                ", publicKeyPath=" + getPublicKeyPath() +
                ", privateKeyPath=" + getPrivateKeyPath() +
                ", privateKeyPassword='" + mask(getPrivateKeyPassword()) + '\'' +
                ", knownHostsPath=" + getKnownHostsPath() +
                '}';
    }
}
