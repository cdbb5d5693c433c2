package com.zallador.tasks.configurations;

/**
 * Contains properties that are used when an add/commit/push git repository is initiated.
 * Add/commit/push part stands for JGIT's equivalent of GIT AddCommitPush git command implementation.
 */
public class AddCommitPushConfiguration extends BasicConfiguration {

    /**
     * Name of the folder under the registry root that holds command files.
     */
    public static final String COMMAND_FOLDER_NAME = "command";
    /**
     * Appended to the file command to form the command file name.
     */
    public static final String FILE_COMMAND_SUFFIX = ".command";
    /**
     * "." resolves the command folder directly under the local repository root.
     */
    private static final String REGISTRY_ROOT_DEFAULT_VALUE = ".";

    /**
     * Passed to the commit unchanged; a tag is created only when tagName is neither null nor
     * empty.
     */
    private String commitMessage;
    private String tagName;
    //this property defines the command whose name will be created under command directory in root registry
    private String fileCommand;
    //this property defines the root registry on top of which command file will be created
    private String registryRoot = REGISTRY_ROOT_DEFAULT_VALUE;

    public String getCommitMessage() {
        return commitMessage;
    }

    /**
     * Sets the commit message when add/commit/push repository operation is invoked.
     *
     * @param commitMessage a text representing the commit message.
     */
    public void setCommitMessage(String commitMessage) {
        this.commitMessage = commitMessage;
    }

    public String getTagName() {
        return tagName;
    }

    /**
     * Sets the tag name on commit when add/commit/push repository operation is invoked.
     *
     * @param tagName a text representing the tag name.
     */
    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getFileCommand() {
        // An empty file command is reported as null, so callers need only a null check to skip
        // command-file handling.
        if (fileCommand != null
                && fileCommand.isEmpty()) {
            return null;
        }

        return fileCommand;
    }

    /**
     * Sets the file command on commit when add/commit/push repository operation is invoked.
     * For example if this field is set to <b>packagesync</b> then a file <b>packagesync<b/>.command
     * will be created to the <b>command</b> subfolder in registryRoot's folder.
     *
     * @param fileCommand a text representing the file command.
     */
    public void setFileCommand(String fileCommand) {
        this.fileCommand = fileCommand;
    }

    public String getRegistryRoot() {
        return registryRoot;
    }

    /**
     * Sets the registry root on commit when add/commit/push repository operation is invoked.
     * Files are assumed to be to be relative to the git repository root.
     * For example if this field is set to <b>.</b> then <b>command</b> subfolder is considered
     * to be relative to the git repository root.
     * In case the git repository root is set to <b>/tmp/registry</b> then <b>/tmp/registry/command</b>
     * will be considered to be the command folder.
     *
     *
     * Default value is <b>.</b> in case this field is not set.
     *
     * @param registryRoot a text representing the registry root.
     */
    public void setRegistryRoot(String registryRoot) {
        // Null and empty input both fall back to ".", so the registry root is never null or empty
        // and can always be passed to Paths.get.
        this.registryRoot = registryRoot != null && !registryRoot.isEmpty() ? registryRoot : REGISTRY_ROOT_DEFAULT_VALUE;
    }

    /**
     * @return a text representing the file command name with the suffix <b>.command</b>.
     */
    public String getFileCommandName() {
        if (getFileCommand() == null) {
            return null;
        }

        // For a file command of "packagesync" this returns "packagesync.command"; it reads the
        // getter, so an empty command yields null here too.
        return getFileCommand() + FILE_COMMAND_SUFFIX;
    }

    @Override
    public String toString() {
        // Secrets go through mask so a logged configuration shows "****" for a set password and
        // "null" for an unset one, never the value itself.
        return "AddCommitPushConfiguration {" +
                "remoteStore=" + getRemoteStore() +
                ", username='" + getUsername() + '\'' +
                ", password='" + mask(getPassword()) + '\'' +
                ", localRepository=" + getLocalRepository() +
                ", publicKeyPath=" + getPublicKeyPath() +
                ", privateKeyPath=" + getPrivateKeyPath() +
                ", privateKeyPassword='" + mask(getPrivateKeyPassword()) + '\'' +
                ", knownHostsPath=" + getKnownHostsPath() +
                ", commitMessage='" + getCommitMessage() + '\'' +
                ", tagName='" + getTagName() + '\'' +
                ", fileCommand=" + getFileCommand() +
                ", registryRoot='" + getRegistryRoot() + '\'' +
                '}';
    }
}
