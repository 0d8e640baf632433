package com.galmelor.pointer.lib.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectManager;

import database.Database;

import java.io.File;

/**
 * Сервис для исполнения пользовательского запроса.
 */

public class CustomQueryService extends IntentService {

    public CustomQueryService() {
        super("CustomQueryService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every lookup that fails below ends the request silently, with no broadcast sent.
        final int project_id = intent.getIntExtra("com.galmelor.pointer.project_id", -1);
        if (-1 == project_id) {
            return;
        }
        // Попробуем открыть Project
        Project project = ProjectManager.getInstance().getStore(getApplicationContext()).getProject(project_id);
        if (null == project) {
            return;
        }
        // ID таблицы, чтобы узнать к какому слою она относится
        final int table_id = intent.getIntExtra("com.galmelor.pointer.table_id", -1);
        if (-1 == table_id) {
            return;
        }
        // Теперь из имени таблицы узнаем ID слоя
        final int layer_id = project.getTableLayerId(project.getTableId(project.getTableName(table_id)));
        if (-1 == layer_id) {
            return;
        }
        // Из базы слоёв узнаём имя основы слоя
        String layerName = project.getLayerName(layer_id);
        if (null == layerName) {
            return;
        }
        LocalBroadcastManager.getInstance(this);
        // Интент с сообщением о ходе выполнения
        Intent progress_intent = new Intent("ACTION_PROGRESS")
                .putExtra("com.galmelor.pointer.project_id", project_id).
                        putExtra("com.galmelor.pointer.layer_id", layer_id).
                        putExtra("com.galmelor.pointer.status_message", getString(R.string.executing_query));
        // собираем полное имя файла без расширения
        final String fileName = project.getPath() + File.separator +
                layerName + File.separator + layerName;
        // Меняем состояние проекта на "заблокирован"
        project.setState(Database.State.LOCKED);
        throw null;
    }
}
