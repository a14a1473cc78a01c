/*
 * Declares the contract for an edition download: callers hand over the edition, progress listener,
 * edition data source, context and application through setters, start the work with execute, and
 * stop it with doCancel.
 */
package com.sollario.readersdkv3.download;

import android.content.Context;

import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;

public interface PS_EditionDownloader {

    public void execute();

    public void setEdition(PS_EditionModel edition);

    public void setProgressListener(V3_Listeners.ProgressListener progressListener);

    public void setEditionDataSource(PS_EditionDataSource editionDataSource);

    public void setContext(Context context);

    public void setApplication(V3_Application application);

    /**
     * The flag lets the caller choose whether cancelling may interrupt work already running; its
     * exact effect is left to each implementation.
     */
    public void doCancel(boolean mayInterrupt);

    public PS_EditionModel getEdition();

    public String getEditionGuid();
}
