package unnamed;

import android.content.Context;

/**
 * Each action name is the package name plus a fixed suffix, so each app gets its own action names.
 * For package a.b, getTakePictureAction returns "a.b.TakePicture".
 */
public class BroadcastActions {

    /**
     * Devolve a acao utilizada para disparar a atualizacao da localizacao do dispositivo.
     * @param context Um contexto valido.
     * @return Acao utilizada para disparar a atualizacao da localizacao do dispositivo.
     */
    public static String getDeviceLocationUpdateAction(final Context context) {
        return context.getPackageName() + (".DeviceLocationUpdateAction");
    }

    /**
     * Devolve a acao utilizada para disparar o Turn off ALARM.
     * @param context Um contexto valido.
     * @return Acao utilizada para disparar o Turn off ALARM.
     */
    public static String getTurnoffAlarmAction(final Context context) {
        return context.getPackageName() + (".TurnoffAlarm");
    }

    /**
     * Devolve a acao utilizada para disparar o FORCE ALARM.
     * @param context Um contexto valido.
     * @return Acao utilizada para disparar o FORCE ALARM.
     */
    public static String getForceAlarmAction(final Context context) {
        return context.getPackageName() + (".ForceAlarm");
    }

    /**
     * Devolve a acao utilizada para atualizar a luz
     * @param context Um contexto valido.
     * @return Acao utilizada para atualizar a luz.
     */
    public static String getUpdateLightAction(final Context context) {
        return context.getPackageName() + (".UpdateLight");
    }

    /**
     * Devolve a acao utilizada quando a senha foi atualizada no web service
     * @param context Um contexto valido.
     * @return Acao utilizada quando a senha foi atualizada no web service.
     */
    public static String getPasswordChangedAction(final Context context) {
        // WebLoginDialog sends this after a successful password change, limited to this package.
        return context.getPackageName() + (".PasswordChanged");
    }

    /**
     * Devolve a acao utilizada para tirar foto
     * @param context Um contexto valido.
     * @return Acao utilizada para  tirar foto
     */
    public static String getTakePictureAction(final Context context) {
        return context.getPackageName() + (".TakePicture");
    }
}
