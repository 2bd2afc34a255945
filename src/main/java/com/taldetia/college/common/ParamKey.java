/*
 * Supplies key names whose name() strings, such as Position, step or Authorization, are used
 * directly as argument and request keys, so renaming a constant changes the key string.
 */
package com.taldetia.college.common;

public enum ParamKey {
    PagePosition,
    PageStatus,
    ColorTheme,
    Authorization,
    FlashCard,
    lang,
    AutoPlay,
    UserInfo,
    SoundEffect,
    True,
    False,
    Position,
    Title,
    needBack,
    Learning,
    Test,
    Review,
    json,
    DailyVisited,
    ShowNextSession,
    PlacementQuestion,
    showAnim,
    Url,
    PutRequest,
    Delete,
    certificate,
    campaign,
    step,
    discountCode,
    EndSession,
    Demographics,
    peymentPacket,
    Retrieve,
    CanFinish
}
