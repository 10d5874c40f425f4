/*
 * Uses the shared SCIM directory behaviour unchanged for Bitbucket, with application directory
 * mappings turned on.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.ApplicationProperties;

public class BitbucketScimHostApp extends DefaultScimHostApp {
  public BitbucketScimHostApp(DirectoryManager directoryManager,
      ApplicationManager applicationManager,
      ApplicationProperties applicationProperties) {
    // Passing true makes added, reset and removed directories also update their mapping to the
    // crowd-embedded application.
    super(directoryManager, applicationManager, true, applicationProperties);
  }
}
