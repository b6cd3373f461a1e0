package com.zennemex.love_coffee;

import androidx.core.content.FileProvider;

/**
 * FileProvider defined in its own class for use by the Freshchat SDK.
 */
public class FreshchatFileProvider extends FileProvider {}
