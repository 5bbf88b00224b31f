/*
 * Draws an on-screen multitouch gamepad with Compose and defines the default positions, base sizes
 * and touch areas of its controls. A fixed control table supplies both the default layout and each
 * control's PadButton, and every placement is turned into pixels through a ControlGeometry built
 * from the canvas size, so drawing and hit testing share one set of center and size rules. The
 * Gamepad composable holds the current ControllerState, canvas size and floating stick origins in
 * remembered state that it passes to a pointer handler. The handler reports input through onState,
 * or selection and moves through onSelect and onMove while editing. Each recomposition redraws
 * from that state.
 */
package io.github.prilador.dsucontroller

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import io.github.prilador.dsucontroller.core.ControllerState
import io.github.prilador.dsucontroller.core.PadButton
import kotlin.math.abs

/**
 * Default control table: x and y are fractions of the pad's width and height. Dpad, LS and RS
 * carry no PadButton, so they never match the pressed-button set when their highlight is decided.
 */
private val controls=listOf(Control("L2",.075f,.13f,PadButton.L2),Control("L1",.23f,.13f,PadButton.L1),Control("R1",.77f,.13f,PadButton.R1),Control("R2",.925f,.13f,PadButton.R2),Control("Dpad",.32f,.72f),Control("Y",.86f,.302f,PadButton.Y),Control("X",.796f,.43f,PadButton.X),Control("B",.924f,.43f,PadButton.B),Control("A",.86f,.558f,PadButton.A),Control("Share",.43f,.24f,PadButton.SHARE),Control("Home",.5f,.26f,PadButton.HOME),Control("Start",.57f,.24f,PadButton.OPTIONS),Control("L3",.135f,.85f,PadButton.L3),Control("R3",.865f,.85f,PadButton.R3),Control("LS",.135f,.43f),Control("RS",.68f,.72f))
/**
 * Lookup by control id, used to find the PadButton behind a placement; a placement with an id not
 * in this table gets null.
 */
internal val definitions = controls.associateBy{it.id}
/**
 * Builds a fresh placement per table entry at its default position; other fields of
 * ControlPlacement keep their own defaults.
 */
fun defaultLayout() = controls.map{ControlPlacement(it.id,it.x,it.y)}
/**
 * Shoulders use rectangular hit areas and rounded-rect drawing; menu controls get dimmer outlines
 * and symbols instead of text.
 */
private val shoulders=setOf("L1","L2","R1","R2"); private val menuControls=setOf("Share","Home","Start")
/**
 * Maps a placement's fractional position to a pixel center through the geometry's x and y mapping.
 */
internal fun center(p:ControlPlacement,g:ControlGeometry)=Offset(g.x(p.x),g.y(p.y))
/**
 * Base size before scaling by placement scale and geometry unit; any id not listed, such as the
 * face buttons, falls back to 60 by 60.
 */
private fun controlSize(id:String)=when(id){"Dpad"->Size(132f,132f);"LS","RS"->Size(152f,152f);"L1","R1"->Size(110f,44f);"L2","R2"->Size(80f,58f);"L3","R3"->Size(52f,42f);"Home"->Size(58f,58f);"Share","Start"->Size(48f,48f);else->Size(60f,60f)}
/**
 * Shoulders, Dpad, L3 and R3 use a box slightly larger than the drawn shape (0.58 of width, 0.62
 * of height on each side); every other control uses a circle of 0.58 times its width. For example,
 * a face button at scale 1 with unit 1 is 60 wide, so it accepts touches within 34.8 px of its
 * center.
 */
internal fun hit(p:ControlPlacement,point:Offset,g:ControlGeometry):Boolean{val c=center(p,g);val s=controlSize(p.id)*(p.scale*g.unit);val d=point-c;return if(p.id in shoulders||p.id=="Dpad"||p.id in setOf("L3","R3")){abs(d.x)<=s.width*.58f&&abs(d.y)<=s.height*.62f}else d.getDistance()<=s.width*.58f}

/**
 * Renders the pad and wires pointer input; opacity applies only to visible controls, while hidden
 * ones appear only in editing mode at a fixed 0.25 alpha.
 */
@Composable fun Gamepad(modifier:Modifier,enabled:Boolean,deadZone:Float,layout:List<ControlPlacement>,accent:Color,editing:Boolean,selected:String?,onSelect:(String)->Unit,onMove:(String,Float,Float)->Unit,onState:(ControllerState)->Unit,diagonals:Boolean=true,stickyDpad:Boolean=true,floatingSticks:Boolean=false,opacity:Float=1f){
    // The raw MutableState objects are kept so the pointer handler can read and write them
    // directly. The rememberUpdatedState wrappers let the running handler see the latest callbacks
    // and layout without restarting.
    val sizeState=remember{mutableStateOf(IntSize.Zero)};var layoutSize by sizeState;val snapshot=remember{mutableStateOf(ControllerState())};val state by snapshot;val stickOrigins=remember{mutableStateOf(emptyMap<String,Offset>())};val floating by stickOrigins;val latestOnState=rememberUpdatedState(onState);val latestLayout=rememberUpdatedState(layout);val latestMove=rememberUpdatedState(onMove);val latestSelect=rememberUpdatedState(onSelect)
    // Release every input when the gamepad leaves the composition.
    DisposableEffect(Unit){GamepadDisposeResult(latestOnState)}
// One Paint is reused for every label; its size and color are overwritten before each drawText
// call.
val paint=remember{Paint(Paint.ANTI_ALIAS_FLAG).apply{textAlign=Paint.Align.CENTER;typeface=Typeface.create("sans-serif-medium",Typeface.NORMAL)}}
    // The pointer handler restarts when any key changes. While editing, the layout key is null, so
    // moving a control, which changes the layout, does not restart the handler in the middle of a
    // drag; outside editing, a new layout does restart it.
    Canvas(modifier.onSizeChanged{layoutSize=it}.semantics{contentDescription=if(editing)"Layout editor: drag a control to move it" else "Multitouch gamepad"}.pointerInput(enabled,deadZone,layoutSize,editing,diagonals,stickyDpad,floatingSticks,if(editing)null else layout,block=GamepadPointerHandler(enabled,editing,snapshot,latestOnState,sizeState,diagonals,stickyDpad,deadZone,latestLayout,floatingSticks,latestSelect,latestMove,stickOrigins))){
        // Dark background with two faint accent glows centered at 13% and 87% of the width;
        // editing adds 9 vertical and 4 horizontal lines, dividing the pad into a 10 by 5 grid.
        drawRect(Color(0xFF090D13));drawCircle(Brush.radialGradient(listOf(accent.copy(.065f),Color.Transparent),Offset(size.width*.13f,size.height*.5f),size.height*.75f),radius=size.height*.75f,center=Offset(size.width*.13f,size.height*.5f));drawCircle(Brush.radialGradient(listOf(accent.copy(.045f),Color.Transparent),Offset(size.width*.87f,size.height*.5f),size.height*.75f),radius=size.height*.75f,center=Offset(size.width*.87f,size.height*.5f));if(editing){for(i in 1..9)drawLine(Color.White.copy(.04f),Offset(size.width*i/10,0f),Offset(size.width*i/10,size.height));for(i in 1..4)drawLine(Color.White.copy(.04f),Offset(0f,size.height*i/5),Offset(size.width,size.height*i/5))}
        val g=ControlGeometry(size.width,size.height)
        // Hidden controls are skipped unless editing. Active is true when the control's mapped
        // button is in the pressed set.
        layout.forEach{control->if(!control.visible&&!editing)return@forEach;val c=center(control,g);val u=g.unit*control.scale;val alpha=if(control.visible)opacity else .25f;val s=controlSize(control.id)*u;val r=s.width/2;val active=state.buttons.contains(definitions[control.id]?.button)
            val accentColor=when(control.id){"A"->Color(0xFF8BE36B);"B"->Color(0xFFFF787B);"X"->Color(0xFF70BBFF);"Y"->Color(0xFFFFD770);else->accent}
            // Selection outline sits 6 units outside the control's box on every side.
            if(editing&&selected==control.id)drawRoundRect(accent,c-Offset(s.width/2+6f*u,s.height/2+6f*u),Size(s.width+12f*u,s.height+12f*u),CornerRadius(16f*u),style=Stroke(2f*u))
            if(control.id=="Dpad"){drawDpad(c,66f*u,state.buttons,accent,alpha)}
            else if(control.id=="LS"||control.id=="RS"){
                // A floating stick is drawn where its touch started, if the handler has recorded
                // an origin; otherwise it is drawn at its placement center.
                val origin=floating[control.id]?:c
                drawCircle(Color(0xFF05090F).copy(alpha), r, origin)
                drawCircle(Color(0xFF263443).copy(alpha), r, origin, style = Stroke(2f * u))
                drawCircle(accent.copy(.13f * alpha), .8f * r, origin, style = Stroke(u))
                val lx = if (control.id == "LS") state.leftX else state.rightX
                val ly = if (control.id == "LS") state.leftY else state.rightY
                // Axes are 0..255 with 128 at rest. The knob moves up to about 30 units, and y is
                // negated because screen y grows downward. For example, lx=255 gives 127/128,
                // about 29.8 units right, and ly=0 gives +1, 30 units down.
                val knob = origin + Offset((lx - 128) / 128f, -(ly - 128) / 128f) * 30f * u
                // Any axis off 128 counts as moved, which adds a halo and switches the ring and
                // dot to the accent color.
                val moved = lx != 128 || ly != 128
                if (moved) drawCircle(accent.copy(.12f * alpha), r + 7f * u, origin)
                drawCircle(
                    Brush.radialGradient(
                        listOf(Color(0xFF394859), Color(0xFF202C39)),
                        knob - Offset(12f * u, 12f * u), r
                    ), .58f * r, knob, alpha = alpha
                )
                drawCircle(
                    (if (moved) accent else Color(0xFF62778A)).copy(alpha), .58f * r, knob,
                    style = Stroke(2f * u)
                )
                drawCircle(Color.White.copy(.1f * alpha), .43f * r, knob, style = Stroke(u))
                drawCircle(accent.copy((if (moved) .9f else .3f) * alpha), 3f * u, knob)
                                                                                               } else {
                // Despite the name, these controls are drawn as rounded rectangles; the rest are
                // circles.
                val round = control.id in shoulders || control.id in setOf("L3", "R3")
                val fill = if (active) accentColor.copy(alpha * .28f) else Color(0xFF1B2632).copy(alpha)
                val stroke = accentColor.copy((if (active) 1f else if (control.id in menuControls) .22f else .48f) * alpha)
                if (active) {
                    if (round) drawRoundRect(
                        accentColor.copy(alpha * .09f), c - Offset(s.width / 2 + 5f * u, s.height / 2 + 5f * u),
                        Size(s.width + 10f * u, s.height + 10f * u), CornerRadius(16f * u)
                    )
                    else drawCircle(accentColor.copy(alpha * .12f), r + 6 * u, c)
                }
                if (round) {
                    val tl = c - Offset(s.width / 2, s.height / 2)
                    drawRoundRect(fill, tl, s, CornerRadius(13f * u))
                    drawRoundRect(stroke, tl, s, CornerRadius(13f * u), style = Stroke((if (active) 2.5f else 1.2f) * u))
                    // Among the rounded controls only L2 and R2 end in "2"; they get a small bar
                    // below center that brightens when pressed.
                    if (control.id.endsWith("2")) {
                        drawRoundRect(
                            accentColor.copy((if (active) 1f else .28f) * alpha),
                            c + Offset(-s.width * .2f, s.height * .3f), Size(s.width * .4f, 3 * u),
                            CornerRadius(2f * u)
                        )
                    }
                } else {
                    // Shadow circle offset 3 units downward, drawn before the fill so it shows
                    // only below the button.
                    drawCircle(Color.Black.copy(alpha * .3f), r, c + Offset(0f, 3f * u))
                    drawCircle(fill, r, c); drawCircle(stroke, r, c, style = Stroke((if (active) 2.5f else 1.2f) * u))
                }
                if (control.id in menuControls) drawControlSymbol(
                    control.id, c, 12f * u,
                    (if (active) Color.White else Color(0xFFB3C2D1)).copy(alpha)
                )
                else {
                    // Shoulder labels are renamed; every other control shows its id as text.
                    val text = when (control.id) {
                        "L1" -> "LB"
                        "L2" -> "LT"; "R1" -> "RB"; "R2" -> "RT"; else -> control.id
                    }
                    // Face buttons use larger text (25 units) than other labels (16 units).
                    paint.textSize = (if (control.id in setOf("A", "B", "X", "Y")) 25f else 16f) * u
                    val textColor = if (active) Color.White else if (control.id in setOf("A", "B", "X", "Y")) accentColor else Color(0xFFCCD8E4)
                    // Converts the Compose color to an Android ARGB int, replacing its alpha with
                    // the control's alpha.
                    paint.color = android.graphics.Color.argb(
                        (alpha * 255).toInt(),
                        (textColor.red * 255).toInt(),
                        (textColor.green * 255).toInt(),
                        (textColor.blue * 255).toInt()
                    )
                    // Text is drawn on the native canvas. Subtracting half of ascent plus descent
                    // (ascent is negative) centers the glyphs vertically on c.
                    drawContext.canvas.nativeCanvas.drawText(
                        text, c.x, c.y - (paint.ascent() + paint.descent()) / 2, paint
                    )
                }
            }}
    }
}
/**
 * Draws an outer disc of radius 1.12r, then a 12-point plus-shaped path whose arms are 0.68r wide
 * (a = 0.34r on each side of center) and reach r from center.
 */
private fun DrawScope.drawDpad(center:Offset,r:Float,held:Set<PadButton>,accent:Color,alpha:Float){drawCircle(Color(0xFF060B11).copy(alpha),r*1.12f,center);drawCircle(Color(0xFF273747).copy(alpha*.65f),r*1.12f,center,style=Stroke(r*.015f));val a=r*.34f;val shape=listOf(Offset(-a,-r),Offset(a,-r),Offset(a,-a),Offset(r,-a),Offset(r,a),Offset(a,a),Offset(a,r),Offset(-a,r),Offset(-a,a),Offset(-r,a),Offset(-r,-a),Offset(-a,-a));val path=Path().apply{shape.forEachIndexed{i,p->(center+p).let{pt->if(i==0)moveTo(pt.x,pt.y)else lineTo(pt.x,pt.y)}};close()};drawPath(path,Color(0xFF24313F).copy(alpha));drawPath(path,Color(0xFF66798B).copy(alpha*.7f),style=Stroke(r*.018f,join=StrokeJoin.Round));
// Only the up arm's highlight and chevron are defined. Rotating by 0, 90, 180 and 270 degrees
// clockwise places them for UP, RIGHT, DOWN and LEFT in that order, so the list order must match
// the rotation.
listOf(PadButton.UP,PadButton.RIGHT,PadButton.DOWN,PadButton.LEFT).forEachIndexed{i,button->withTransform({rotate(i*90f,center)}){ if(button in held)drawRoundRect(accent.copy(alpha*.55f),center+Offset(-a+r*.04f,-r+r*.04f),Size(2*a-r*.08f,r-a+r*.12f),CornerRadius(r*.08f));val arrow=Path().apply{moveTo(center.x-r*.105f,center.y-.68f*r+r*.06f);lineTo(center.x,center.y-.68f*r-r*.06f);lineTo(center.x+r*.105f,center.y-.68f*r+r*.06f)};drawPath(arrow,(if(button in held) Color.White else Color(0xFFB9C9D8)).copy(alpha),style=Stroke(r*.035f,cap=StrokeCap.Round))}}
// Small hub drawn last so it covers the center of the cross.
drawCircle(Color(0xFF101923).copy(alpha),r*.17f,center)}

/**
 * Draws a line icon scaled by r for Home, Share, Start or Settings; any other id draws nothing. In
 * Share, the front rectangle is first filled with the inactive button fill color so it hides the
 * back outline where they overlap.
 */
fun DrawScope.drawControlSymbol(id:String,center:Offset,r:Float,color:Color){val st=Stroke(r*.15f,cap=StrokeCap.Round);when(id){"Home"->{val p=Path().apply{moveTo(center.x-r*.8f,center.y);lineTo(center.x,center.y-r*.7f);lineTo(center.x+r*.8f,center.y)};drawPath(p,color,style=st);drawLine(color,center+Offset(-r*.55f,-r*.05f),center+Offset(-r*.55f,r*.65f),r*.15f,cap=StrokeCap.Round);drawLine(color,center+Offset(r*.55f,-r*.05f),center+Offset(r*.55f,r*.65f),r*.15f,cap=StrokeCap.Round);drawLine(color,center+Offset(-r*.55f,r*.65f),center+Offset(r*.55f,r*.65f),r*.15f,cap=StrokeCap.Round)}
"Share"->{drawRoundRect(color,center+Offset(-r*.75f,-r*.65f),Size(r*1.1f,r*.9f),CornerRadius(r*.12f),style=st);drawRoundRect(Color(0xFF1B2632),center+Offset(-r*.2f,-r*.1f),Size(r*1.1f,r*.9f),CornerRadius(r*.12f));drawRoundRect(color,center+Offset(-r*.2f,-r*.1f),Size(r*1.1f,r*.9f),CornerRadius(r*.12f),style=st)}
"Start"->for(i in -1..1)drawLine(color,center+Offset(-r*.7f,i*r*.5f),center+Offset(r*.7f,i*r*.5f),r*.15f,cap=StrokeCap.Round)
"Settings"->{drawCircle(color,r*.58f,center,style=Stroke(r*.22f));drawCircle(color,r*.14f,center);for(i in 0..7)withTransform({rotate(i*45f,center)}){drawLine(color,center+Offset(0f,-r*.73f),center+Offset(0f,-r),r*.25f,cap=StrokeCap.Round)}}}}
